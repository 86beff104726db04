package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each thread gets its own Random from threadLocal, so callers never share an instance across
 * threads.
 */
public final class PooledRandomSource extends RandomSource {

    // Holds one Random per thread
    public final io.sentry.b_2 threadLocal = new io.sentry.b_2(2);

    @Override
    public final Random getRandom() {
        Object obj = this.threadLocal.get();
        // A null from the thread-local fails here rather than reaching callers as a null Random.
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");

        return (Random) obj;
    }
}
