/*
 * Checks which RandomSource RandomSources.instance picks at each API level, and that
 * PooledRandomSource keeps one Random per thread. instance is fixed once, when its class
 * initialises. instanceAt therefore sets Build.VERSION.SDK_INT, loads fresh copies of the
 * app.random, platformrandom and sdk classes in a child loader so each level gets its own
 * initialisation, and restores SDK_INT afterwards.
 */
package app.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Build;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RandomSourcesTest {

    // RandomSources.instance as a fresh load sees it at the given API level (null: at 33 but with no
    // Android classes to read it from).
    static String instanceAt(Integer level) throws Exception {
        int saved = Build.VERSION.SDK_INT;
        // The null case still sets 33, so it differs from instanceAt(33) only in hiding the
        // Android classes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level == null ? 33 : level);
        // The compiled main classes, found relative to the working directory.
        URL classes = new File("target/classes").toURI().toURL();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, RandomSourcesTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Hiding android.* makes SdkInfo's reflective read fail, so its apiLevel is null.
                if (level == null && name.startsWith("android.")) {
                    throw new ClassNotFoundException(name);
                }
                // Every class outside the three prefixes comes from the parent; the three are
                // defined here child-first, so their static fields start fresh.
                if (!name.startsWith("app.random.") && !name.startsWith("platformrandom.") && !name.startsWith("sdk.")) {
                    return super.loadClass(name, resolve);
                }
                // The same per-name lock the parent loader uses, so one class is not defined twice
                // at once.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    // findClass reads the class file from target/classes instead of asking the
                    // parent.
                    return c != null ? c : findClass(name);
                }
            }
        }) {
            // The class name is compared, because the freshly loaded classes are not the test's
            // own classes.
            return loader.loadClass("app.random.RandomSources").getField("instance").get(null).getClass().getName();
        } finally {
            // Restored in finally, so a failed load does not leave the changed level for other
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", saved);
        }
    }

    @Test
    public void instancePerApiLevel() throws Exception {
        // 33 picks the pooled source, while 34 and the unreadable level both pick the platform
        // one.
        assertEquals("app.random.PooledRandomSource", instanceAt(33));
        assertEquals("platformrandom.PlatformRandomSource", instanceAt(34));
        assertEquals("platformrandom.PlatformRandomSource", instanceAt(null));
        // The test's own RandomSources hands back the calling thread's ThreadLocalRandom.
        assertSame(ThreadLocalRandom.current(), RandomSources.instance.getRandom());
    }

    @Test
    public void pooledRandomPerThread() throws Exception {
        PooledRandomSource source = new PooledRandomSource();
        Random mine = source.getRandom();
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(source.getRandom()));
        thread.start();
        thread.join();
        // The same thread gets the same Random again, while another thread gets a different one.
        assertSame(mine, source.getRandom());
        assertNotSame(mine, other.get());
    }
}
