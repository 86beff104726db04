/*
 * Exercises PendingNativeErrors directly against the Robolectric application's files and
 * ActivityManager. It covers appendError's caps and normalisation, drainPendingErrors' order,
 * limit and cleanup, collectVpnExits' baseline, ChainedUncaughtExceptionHandler's single record
 * and SkylineTunnel.reportFallback. The text and extras helpers build strings and maps of exact
 * sizes, so each cap is crossed by a known amount.
 */
package app.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Looper;

import app.vpn2.SkylineTunnel;

import com.torletra.skyline.OrderedBroadcastShadow;
import com.torletra.vpn.SystemVpnService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

/** The native-error queue's rules, called directly: append caps, drain, VPN exits, crash recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OrderedBroadcastShadow.class})
@SuppressWarnings("unchecked")
public class NativeErrorsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // A run of length "x" characters, so text(3) is "xxx".
    private static String text(int length) {
        return String.join("", Collections.nCopies(length, "x"));
    }

    // Keys k0 up to k(count-1), each with a value valueLength long; extras(13, 3000) carries
    // 39,000 characters of values.
    private static Map<String, String> extras(int count, int valueLength) {
        Map<String, String> extras = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            extras.put("k" + i, text(valueLength));
        }
        return extras;
    }

    private List<Map> drain() {
        return PendingNativeErrors.drainPendingErrors(app);
    }

    @Test
    public void appendCutsExtrasKeysValuesMessageRedactsAndNormalisesLevel() {
        Map<String, String> extras = new LinkedHashMap<>();
        // An IP address value, expected back as [redacted].
        extras.put("Host", "203.0.113.7");
        // A 70-character key, expected to be cut to 64.
        extras.put(text(70), "long key");
        // 3500 characters, expected to be cut to 3000.
        extras.put("stack", text(3500));
        // Brings the map to 30 entries, more than the 24 that are kept.
        extras.putAll(extras(27, 1));
        // The 1500-character message is cut to 1000, and the unknown level "info" becomes warning.
        PendingNativeErrors.appendError(app, "E3001", text(1500), "info", extras, "vpn");
        // FATAL becomes error.
        PendingNativeErrors.appendError(app, "E3008", "m", "FATAL", new HashMap<>(), "main");

        List<Map> events = drain();
        Map<String, String> kept = (Map<String, String>) events.get(0).get("extras");
        // 24 extras, then recorded_at and process added by the drain
        assertEquals(26, kept.size());
        // Insertion order decides what stays: Host, the long key, stack and k0 to k20 make 24
        // entries, so k21 and later are dropped.
        assertTrue(kept.containsKey("k20") && !kept.containsKey("k21"));
        // One comparison covers the redaction, the key cut (the value is looked up under the
        // 64-character key), the value cut, the message cut, the level and the process copied into
        // the extras.
        assertEquals("[redacted] long key 3000 1000 warning vpn", kept.get("Host") + " " + kept.get(text(64)) + " "
                + kept.get("stack").length() + " " + ((String) events.get(0).get("message")).length() + " "
                + events.get(0).get("level") + " " + kept.get("process"));
        assertEquals("error", events.get(1).get("level"));
    }

    @Test
    public void writerDropsPastFiftyLinesOrSixtyFourKiB() {
        // 55 appends against a 50-line cap: the last five are dropped, so E49 is the last event.
        for (int i = 0; i < 55; i++) {
            PendingNativeErrors.appendError(app, "E" + i, "m", "error", new HashMap<>(), "vpn");
        }
        List<Map> events = drain();
        assertEquals(50, events.size());
        assertEquals("E49", events.get(49).get("code"));

        // alone too large; then 40 KB kept, another 40 KB would pass 64 KiB, a small one still fits
        PendingNativeErrors.appendError(app, "big", "m", "error", extras(24, 3000), "vpn");
        // 39,000 bytes are kept; a second event of the same size would bring the file to 78,000,
        // past 65,536, so it is dropped, while an event with empty extras still fits.
        PendingNativeErrors.appendError(app, "first", "m", "error", extras(13, 3000), "vpn");
        PendingNativeErrors.appendError(app, "second", "m", "error", extras(13, 3000), "vpn");
        PendingNativeErrors.appendError(app, "small", "m", "error", new HashMap<>(), "vpn");
        events = drain();
        assertEquals(2, events.size());
        assertEquals("first", events.get(0).get("code"));
        assertEquals("small", events.get(1).get("code"));
    }

    @Test
    public void drainTakesDrainingFilesOldestFirstAtMostHundredAndDeletesThem() throws Exception {
        // A live event that ends up beyond the 100-event limit, behind the 120 leftover lines.
        PendingNativeErrors.appendError(app, "pending", "m", "error", new HashMap<>(), "vpn");
        File dir = PendingNativeErrors.getQueueDir(app);
        // left over from earlier drains that failed, the newer one written first
        for (String older : new String[]{"1", "0"}) {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < 60; i++) {
                lines.append("{\"code\":\"").append(older).append('-').append(i).append("\"}\n");
            }
            File file = new File(dir, "draining-100000000000" + older + "-0.jsonl");
            Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        }
        List<Map> events = drain();
        assertEquals(100, events.size());
        // All 60 lines of file 0 come first, then 40 of file 1 make up the 100.
        assertEquals("0-0", events.get(0).get("code"));
        assertEquals("1-39", events.get(99).get("code"));
        // Only the lock file is left: the files read, their unread lines and the pending event are
        // all deleted.
        assertArrayEquals(new String[]{".lock"}, dir.list());
        // A second drain finds nothing, so events past the limit are lost, not deferred.
        assertTrue(drain().isEmpty());
    }

    // An exit record for the given process, reason and timestamp, with a fixed description.
    private static ApplicationExitInfo exit(String process, int reason, long timestamp) {
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(process)
                .setReason(reason).setTimestamp(timestamp).setDescription("d").build();
    }

    @Test
    public void vpnExitsAfterABaselineCrashesAndAnrsOldestFirst() {
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService("activity"));
        String vpn = app.getPackageName() + ":vpn";
        am.addApplicationExitInfo(exit(vpn, ApplicationExitInfo.REASON_CRASH, 100));
        // The first call only sets a baseline, at 100, and reports nothing, not even this crash.
        assertTrue(PendingNativeErrors.collectVpnExits(app).isEmpty());

        // After the baseline come an ANR, a user-requested exit, a crash of the main process, a
        // native crash and a crash at 150, older than the others but newer than 100.
        am.addApplicationExitInfo(exit(vpn, ApplicationExitInfo.REASON_ANR, 250));
        am.addApplicationExitInfo(exit(vpn, ApplicationExitInfo.REASON_USER_REQUESTED, 200));
        am.addApplicationExitInfo(exit(app.getPackageName(), ApplicationExitInfo.REASON_CRASH, 260));
        am.addApplicationExitInfo(exit(vpn, ApplicationExitInfo.REASON_CRASH_NATIVE, 300));
        am.addApplicationExitInfo(exit(vpn, ApplicationExitInfo.REASON_CRASH, 150));
        List<String> seen = new ArrayList<>();
        for (Object event : PendingNativeErrors.collectVpnExits(app)) {
            Map<String, String> extras = (Map<String, String>) ((Map) event).get("extras");
            seen.add(((Map) event).get("code") + " " + extras.get("reason") + "@" + extras.get("recorded_at"));
        }
        // Only crash and ANR reasons of the ":vpn" process newer than 100 are reported, sorted by
        // timestamp; the user-requested exit and the main-process crash are skipped.
        assertEquals(List.of("E3003 CRASH@150", "E3003 ANR@250", "E3003 CRASH_NATIVE@300"), seen);
        // The baseline has moved to 300, so a repeat call reports nothing.
        assertTrue(PendingNativeErrors.collectVpnExits(app).isEmpty());
    }

    @Test
    public void crashRecorderWritesOneEventThenCallsThePreviousHandler() {
        // The static once-only flag is reset first, so state from another test cannot suppress the
        // record.
        PendingNativeErrors.crashHandled.set(false);
        List<Throwable> passedOn = new ArrayList<>();
        // The previous handler only collects what is passed to it.
        ChainedUncaughtExceptionHandler recorder = new ChainedUncaughtExceptionHandler(app, (t, e) -> passedOn.add(e));
        Throwable crash = new IllegalStateException("boom", new java.io.IOException("io", new IllegalArgumentException()));
        // Precondition: the stack is deeper than the 20 lines the recorder keeps.
        assertTrue(crash.getStackTrace().length > 20);
        recorder.uncaughtException(Thread.currentThread(), crash);
        // A second crash is still passed on but not recorded again.
        recorder.uncaughtException(Thread.currentThread(), new RuntimeException());

        assertEquals(2, passedOn.size());
        List<Map> events = drain();
        assertEquals(1, events.size());
        assertEquals("E3003 vpn process crashed: IllegalStateException", events.get(0).get("code") + " " + events.get(0).get("message"));
        Map<String, String> extras = (Map<String, String>) events.get(0).get("extras");
        assertEquals("java.lang.IllegalStateException " + Thread.currentThread().getName(), extras.get("exception") + " " + extras.get("thread"));
        // The stack is cut to 20 lines.
        assertEquals(20, extras.get("stack").split("\n").length);
        // The causes below the top exception, by class name and joined with " <- ".
        assertEquals("java.io.IOException <- java.lang.IllegalArgumentException", extras.get("cause"));
    }

    @Test
    public void aFallbackIsReportedOncePerTagAndTheUnackedReportIsQueued() {
        // The tunnel wraps a Robolectric service that is built but never created.
        SkylineTunnel tunnel = new SkylineTunnel(Robolectric.buildService(SystemVpnService.class).get());
        // A tag unique to each run, because the record of tags already reported may outlive this
        // test.
        String where = "test" + System.nanoTime();
        tunnel.reportFallback(where, new IllegalAccessException());
        // The same tag again, so it is not reported a second time.
        tunnel.reportFallback(where, new IllegalAccessException());
        // The report only reaches the queue once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        List<Map> events = drain();
        assertEquals(1, events.size());
        assertEquals("E2005 vpn", events.get(0).get("code") + " " + ((Map) events.get(0).get("extras")).get("process"));
    }
}
