/*
 * Follows native errors from where the app records them to Dart. Until Dart drains the queue with
 * drainPendingNativeErrors, errors wait there; after that first drain they are pushed as
 * onNativeError calls, which AppHost records in toDart. setUp clears the static flushed flag and
 * the bind counter so that each test starts before any drain.
 */
package com.torletra.skyline;

import static org.junit.Assert.*;

import app.vpn.ChainedUncaughtExceptionHandler;
import app.vpn.PendingNativeErrors;

import com.torletra.vpn.SystemVpnService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Native errors reaching Dart through the service, the broadcasts, the queue and the channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, OrderedBroadcastShadow.class, DrmDeviceShadow.class, ProcessMemoryShadow.class})
public class NativeErrorsFlowTest {
    // Left without its closing brace so that a test can change fields before closing it.
    private static final String START = "startVpn {\"tunId\":\"t1\",\"host\":\"203.0.113.7\",\"port\":443,\"uuid\":\"u\",\"method\":\"aes-128-gcm\",\"global\":false";
    // Port 70000 lies outside the TCP range of 0 to 65535, so this start fails and reports E3001.
    private static final String FAILING_START = START.replace("443", "70000") + "}";

    private AppHost host;

    @Before
    public void setUp() {
        MainActivity.bindRetryTotal.set(0);
        MainActivity.nativeErrorsFlushed.set(false);
        host = new AppHost(line -> { });
    }

    private List<String> toDart(String prefix) {
        return host.toDart.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    private List<String> awaitToDart(String prefix) throws Exception {
        // Pumps the main looper for up to about 5 s until a line with the prefix arrives.
        for (int i = 0; i < 500 && toDart(prefix).isEmpty(); i++) {
            host.idle();
            Thread.sleep(10);
        }
        return toDart(prefix);
    }

    @Test
    public void reportedErrorsWaitInTheQueueUntilDartAsksThenGoToDartAtOnce() throws Exception {
        // Dart has not drained yet, so the failure is queued rather than pushed.
        host.play(FAILING_START);
        host.idle();
        assertEquals(List.of(), toDart("onNativeError"));

        String drained = host.call("drainPendingNativeErrors", null);
        // The queued entry carries its code, the process it came from, and the host replaced by
        // [redacted].
        assertTrue(drained, drained.contains("\"code\":\"E3001\"") && drained.contains("\"host\":\"[redacted]\""));
        assertTrue(drained, drained.contains("\"process\":\"vpn\""));

        // After a drain, the same failure goes straight to Dart.
        host.play(FAILING_START);
        host.idle();
        List<String> errors = toDart("onNativeError");
        assertTrue(errors.toString(), errors.stream().anyMatch(line -> line.contains("\"code\":\"E3001\"")));
        // acknowledged, so nothing was queued
        assertEquals("success []", host.call("drainPendingNativeErrors", null));
    }

    @Test
    public void drainRunsOneAtATime() throws Exception {
        PendingNativeErrors.appendError(host.activity.get(), "E3008", "queued", "error", new java.util.HashMap<>(), "vpn");
        Object[] first = new Object[1];
        // Records the first argument of whichever method the first drain's result is called with.
        MethodChannel.Result reply = (MethodChannel.Result) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MethodChannel.Result.class}, (proxy, method, args) -> first[0] = args[0]);
        synchronized (PendingNativeErrors.class) {
            // the first drain's thread waits for the queue while Dart asks again
            host.messenger().sendFromDart(AppHost.CHANNEL, new MethodCall("drainPendingNativeErrors", null), reply);
            // The overlapping drain answers at once with an empty list instead of waiting its
            // turn.
            assertEquals("success []", host.call("drainPendingNativeErrors", null));
        }
        for (int i = 0; i < 500 && first[0] == null; i++) {
            host.idle();
            Thread.sleep(10);
        }
        // Once the monitor is released, the first drain delivers the queued error.
        assertTrue(String.valueOf(first[0]), String.valueOf(first[0]).contains("queued"));
    }

    @Test
    public void lossesReachDartOnceAskedUnlessTheVpnIsKnownInactiveAndAtMostFive() throws Exception {
        MainActivity activity = host.activity.get();
        // This answer marks the VPN as known inactive, so the loss recorded right after is
        // dropped.
        assertEquals("success false", host.call("checkVpn", null));
        activity.recordVpnServiceLoss("while inactive");
        // Drains once so that later losses go straight to Dart.
        host.call("drainPendingNativeErrors", null);
        assertEquals("success 0", host.play(START + "}"));
        // A disconnect while the tunnel runs, then six more losses: seven in all, of which at most
        // five reach Dart.
        activity.getServiceConnection().onServiceDisconnected(null);
        for (int i = 0; i < 6; i++) {
            activity.recordVpnServiceLoss("lost");
        }
        ((ExecutorService) PendingNativeErrors.executor.getValue()).submit(() -> { }).get();
        String sent = awaitToDart("onNativeError").toString();
        // Counts E3003 by splitting on it: n matches give n + 1 parts, and the limit of -1 keeps a
        // trailing empty part, so a match at the very end is still counted.
        assertEquals(sent, 5, sent.split("\"code\":\"E3003\"", -1).length - 1);
        assertTrue(sent, sent.contains("vpn service disconnected unexpectedly") && !sent.contains("while inactive"));
        // Losses are sent as warnings from the main process.
        assertTrue(sent, sent.contains("\"level\":\"warning\"") && sent.contains("\"process\":\"main\""));
    }

    @Test
    public void crashRecorderIsInstalledOnceWhenTheServiceIsCreated() {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // Setup created the service, which installed the chaining handler over the plain one
        // AppHost sets.
        assertTrue(installed instanceof ChainedUncaughtExceptionHandler);
        Robolectric.buildService(SystemVpnService.class).create();
        // Creating a second service leaves the same handler in place and does not wrap it again.
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(((ChainedUncaughtExceptionHandler) installed).previousHandler instanceof ChainedUncaughtExceptionHandler);
    }
}
