/*
 * Drives the activity's binding to the VPN service, and the service's binder, from a started app
 * host. setUp resets the static state the tests read, then takes the activity, its
 * ServiceConnection and the in-process stub. With these, tests can fire connection callbacks by
 * hand and move the main looper clock with idleFor to reach rebind delays. Helpers collect log
 * lines, broadcast extras and binder replies, and waitFor polls for work done on other threads.
 * The service tests call the stub directly or through raw Parcel transactions, checking what each
 * returns and what it logs.
 */
package com.torletra.skyline;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import aidl.ServiceProxy;
import android.app.Application;
import android.content.*;
import android.net.Network;
import android.net.VpnService;
import android.os.*;
import androidx.lifecycle.LifecycleOwnerKt;
import app.vpn.*;
import app.vpn2.*;
import com.torletra.skyline.core.SkylineCore;
import com.torletra.vpn.SystemVpnService;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.logging.*;
import java.util.logging.Handler;
import kotlin.Lazy;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, OrderedBroadcastShadow.class, DrmDeviceShadow.class, ProcessMemoryShadow.class})
public class BindingTest {
    // A node description for startVpn; the tests below expect it to start with result 0.
    public static final String NODE = "{\"tunId\":\"t1\",\"host\":\"node.invalid\",\"port\":443,\"uuid\":\"u\",\"method\":\"m\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName name = new ComponentName(app, SystemVpnService.class);
    private AppHost host;
    private MainActivity activity;
    private SystemVpnStub stub;
    private ServiceConnection conn;
    private List<String> logs;

    @Before
    public void setUp() {
        // These statics outlive any one activity, so each test sets the bind counter back to zero
        // and marks the core stopped.
        MainActivity.bindRetryTotal.set(0);
        SkylineCore.running = false;
        // Android calls onServiceDisconnected only when the service's process goes, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        host = new AppHost(line -> {});
        activity = host.activity.get();
        conn = activity.getServiceConnection();
        // onBind hands out the same stub on each call, so this is the object the activity already
        // holds.
        stub = (SystemVpnStub) host.service.get().onBind(new Intent());
        // Collects the service logger's messages from here on.
        logs = logs(SystemVpnService.Companion.getLogger());
    }

    public static List<String> logs(Logger logger) {
        // A Vector, whose methods are synchronized, because records may be published from
        // background threads while the test reads the list.
        List<String> lines = new Vector<>();
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { lines.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        return lines;
    }

    // Gives the named string extra of every broadcast sent so far with this action, in send order;
    // a broadcast without the extra gives null.
    public static List<String> sent(String action, String extra) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).map(i -> i.getStringExtra(extra)).collect(Collectors.toList());
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 s without pumping the main looper, so it suits work on
        // other threads; the final assert fails the test on timeout.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void idleFor(long ms) {
        // Moves the paused main looper's clock forward by ms and runs the tasks that come due,
        // such as a delayed rebind.
        shadowOf(Looper.getMainLooper()).idleFor(ms, MILLISECONDS);
    }

    // Dispatchers.Main (not immediate), as callers on other threads resume after the main thread's work.
    private Deferred<Object> awaitService() {
        // Clearing the service and handing over a fresh deferred makes awaitVpnService wait for
        // the next connection.
        activity.vpnService = null;
        activity.serviceConnected = CompletableDeferredKt.CompletableDeferred(null);
        Deferred<Object> waiting = BuildersKt.async(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getMain(),
                CoroutineStart.DEFAULT, (scope, c) -> activity.awaitVpnService(c));
        // Runs the coroutine up to its suspension, or to its end if a connection is delivered in
        // the meantime.
        host.idle();
        return waiting;
    }

    @Test
    public void connectionTakesTheServiceAndReleasesWaiters() {
        assertSame(stub, activity.vpnService);
        // With bound false, waiting starts a new bind; the connection that follows completes the
        // waiter and resets the retry and died counters.
        activity.bound = false;
        activity.bindRetries = 2;
        activity.bindingDiedCount = 1;
        assertSame(stub, awaitService().getCompleted());
        assertEquals(0, activity.bindRetries + activity.bindingDiedCount);
        // A binder that is not the stub, as a remote one would be, gets wrapped in a ServiceProxy.
        IBinder remote = new Binder();
        conn.onServiceConnected(name, remote);
        assertSame(remote, ((ServiceProxy) activity.vpnService).remote);
    }

    @Test
    public void awaitVpnServiceReleasedWithoutAServiceThrows3009() {
        Deferred<Object> waiting = awaitService();
        // Both callbacks run before the waiter resumes on Main, so it wakes after its service is
        // gone again and fails with code 3009.
        conn.onServiceConnected(name, stub);
        conn.onServiceDisconnected(name);
        host.idle();
        assertEquals(3009, ((CodedException) waiting.getCompletionExceptionOrNull()).code);
    }

    @Test
    public void onStartRebindsAfterTheRebindIntervalRestoringSpentBudgets() {
        // Binding now fails, so any budget reset seen below comes from onStart itself and not from
        // a new connection.
        shadowOf(app).declareComponentUnbindable(name);
        activity.vpnService = null;
        activity.bindRetries = 3;
        activity.bindingDiedCount = 3;
        // The rebind interval is crossed between 1999 and 2000 ms. At 1999 ms since the last
        // attempt, onStart leaves the time and budgets alone; at 2000 ms it records a new attempt
        // at the current time and clears both budgets.
        long last = SystemClock.elapsedRealtime() - 1999;
        activity.setLastBindAttemptTime(last);
        host.activity.pause().stop().restart().resume();
        assertEquals(last, activity.getLastBindAttemptTime());
        assertEquals(3, activity.bindRetries);
        activity.setLastBindAttemptTime(last - 1);
        host.activity.pause().stop().restart().resume();
        assertEquals(SystemClock.elapsedRealtime(), activity.getLastBindAttemptTime());
        assertEquals(0, activity.bindRetries + activity.bindingDiedCount);
    }

    // Loses the connection with spent attempts already used, then checks that nothing has rebound
    // one ms before the backoff. After 10 s more, the service is expected back only when spent is
    // under 3. For example, spent 2 is still unbound at 1499 ms and bound again within the next 10
    // s, while spent 3 stays unbound throughout.
    private void lost(boolean died, int spent, long backoff) {
        if (died) {
            activity.bindingDiedCount = spent;
            conn.onBindingDied(name);
        } else {
            activity.bindRetries = spent;
            conn.onServiceDisconnected(name);
        }
        idleFor(backoff - 1);
        assertNull(activity.vpnService);
        idleFor(10_000);
        assertEquals(spent < 3, activity.vpnService != null);
    }

    @Test
    public void lostConnectionsAreRecordedAndRebindWithBackoffWithinTheirBudgets() throws Exception {
        lost(false, 2, 1500);
        lost(false, 3, 10_000);
        lost(true, 2, 1500);
        lost(true, 3, 10_000);
        // Every loss is recorded as an E3003 note, including the two past their budgets, so four
        // losses leave four notes; the queue is drained repeatedly because notes may be written
        // from another thread.
        List<Object> notes = new ArrayList<>();
        waitFor(() -> {
            notes.addAll(PendingNativeErrors.drainPendingErrors(app));
            return notes.size() == 4;
        });
        for (Object note : notes) {
            assertEquals("E3003", ((Map<?, ?>) note).get("code"));
        }
    }

    @Test
    public void rebindReleasesTheStaleConnectionAndBindsAgain() {
        activity.vpnService = null;
        // The stale connection is released and the same ServiceConnection object bound again, so
        // it is the only bound connection.
        activity.rebindVpnService();
        assertEquals(List.of(conn), shadowOf(app).getBoundServiceConnections());
        host.idle();
        assertSame(stub, activity.vpnService);
    }

    @Test
    public void onDestroyUnregistersReceiversAndUnbinds() {
        // The activity registers two receivers during setup; destroy has to remove both and
        // unbind.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        host.activity.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(conn));
        // After destroy, ensureBound does not connect again.
        activity.ensureBound();
        host.idle();
        assertNull(activity.vpnService);
    }

    @Test
    public void serviceLifeFromOnCreateToOnDestroy() throws Exception {
        // A second service of the test's own, so that its lifecycle runs from create to destroy
        // inside the test.
        ServiceController<SystemVpnService> service = Robolectric.buildService(SystemVpnService.class).create();
        // core is a private lazily built field; the test waits for its initialisation because it
        // completes off the test thread.
        Field core = SystemVpnService.class.getDeclaredField("core");
        core.setAccessible(true);
        waitFor(((Lazy<?>) core.get(service.get()))::isInitialized);
        // The periodic log: this process's memory at start.
        Job loop = SequencesKt.single(JobKt.getJob(service.get().getIoScope().getCoroutineContext()).getChildren());
        // Waits for the periodic loop's memory line, with both figures as whole megabytes.
        waitFor(() -> logs.stream().anyMatch(line -> line.matches("内存使用情况：totalPss=\\d+ MB, nativePss=\\d+ MB")));
        assertEquals(0, ((SystemVpnStub) service.get().onBind(new Intent())).startVpn(NODE));
        // Destroying the service cancels the loop, stops the core and clears the current node.
        service.destroy();
        assertTrue(loop.isCancelled());
        assertFalse(SkylineCore.running);
        assertNull(service.get().getCurrentNode());
        // Tearing down once more, after destroy, still has to return normally.
        service.get().teardown();
    }

    @Test
    public void onBindAndSetApiKeyHandOnTheKeyAndOnlyTheSystemBindGetsNoStub() throws Exception {
        // The bind Android makes with VpnService.SERVICE_INTERFACE gets a binder other than the
        // stub; every other intent gets the stub.
        assertNotSame(stub, host.service.get().onBind(new Intent(VpnService.SERVICE_INTERFACE)));
        // An errorReportingApiKey extra starts error reporting, which logs its init line once.
        assertSame(stub, host.service.get().onBind(new Intent("x").putExtra("errorReportingApiKey", "k")));
        assertEquals(1, Collections.frequency(logs, "初始化错误报告"));
        // Transaction 6 with a key logs the init line a second time and replies with nothing after
        // the exception header.
        assertEquals(0, call(6, "key").dataAvail());
        assertEquals(2, Collections.frequency(logs, "初始化错误报告"));
        Parcel reply = Parcel.obtain();
        // The interface transaction answers with the same descriptor that call writes as its
        // token.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        reply.setDataPosition(0);
        assertEquals("com.torletra.ISystemVpnService", reply.readString());
    }

    @Test
    public void onRevokeBroadcastsDisconnectedAndPushesRevokedOnlyWithATunnelAndAnEngine() throws Exception {
        // A tunnel is running, so the first revoke has something to end.
        assertEquals(0, stub.startVpn(NODE));
        // Revoked twice: the second revoke finds no tunnel, so the broadcasts and the Dart push
        // each stay at one.
        for (int i = 0; i < 2; i++) {
            host.play("!revoke");
            assertEquals(List.of("disconnected"), sent("onStatusChange", "payload"));
            assertEquals(List.of("revoked"), sent("com.torletra.skyline.VPN_STATUS", "reason"));
            assertFalse(SkylineCore.running);
        }
        assertEquals(List.of("onVpnStatus {\"state\":\"disconnected\",\"reason\":\"revoked\",\"platform\":\"android\"}"), host.toDart);
        // With the engine gone nothing reaches Dart.
        activity.cleanUpFlutterEngine(activity.getFlutterEngine());
        // A new tunnel gives this revoke something to end, yet toDart keeps its single entry.
        assertEquals(0, stub.startVpn(NODE));
        host.play("!revoke");
        assertEquals(1, host.toDart.size());
    }

    @Test
    public void onTrimMemoryReleasesCoreMemoryFromRunningLow() {
        List<String> released = logs(SkylineTunnel.logger);
        // RUNNING_MODERATE releases nothing; RUNNING_LOW and COMPLETE each release once, with
        // separate log lines for low and for severe memory.
        for (int level : new int[] {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_COMPLETE}) {
            host.service.get().onTrimMemory(level);
        }
        assertEquals(List.of("内核 releaseMemory 已触发（系统内存偏低）。", "内核 releaseMemory 已触发（系统内存严重不足）。"), released);
    }

    private Parcel call(int code, Object... args) throws RemoteException {
        // Writes the interface token first, since the stub checks it, then each argument by type:
        // a String, an Integer, or otherwise a Network array, which may be null.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.torletra.ISystemVpnService");
        for (Object arg : args) {
            if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else {
                data.writeTypedArray((Network[]) arg, 0);
            }
        }
        // transact returns true when the stub recognises the code.
        assertTrue(stub.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        // Throws here if the service wrote an exception; otherwise it leaves the position at the
        // first result value.
        reply.readException();
        return reply;
    }

    @Test
    public void isServerReachableConnectsOnlyToAGivenHostAndPort() throws Exception {
        int port;
        // A listener on an ephemeral loopback port; a reply of 1 means the connect succeeded, and
        // 0 means it failed or was not tried.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = listener.getLocalPort();
            assertEquals(1, call(5, "127.0.0.1", port).readInt());
            // A blank host, or port 0, answers 0.
            assertEquals(0, call(5, " ", port).readInt());
            assertEquals(0, call(5, "127.0.0.1", 0).readInt());
        }
        // Once the listener is closed, the same port refuses connections, so the answer drops to
        // 0.
        assertEquals(0, call(5, "127.0.0.1", port).readInt());
    }

    private void underlying(Network[] networks, int result) throws RemoteException {
        // The reply holds the result int followed by the networks echoed back; a null array comes
        // back as null.
        Parcel reply = call(7, (Object) networks);
        assertEquals(result, reply.readInt());
        assertArrayEquals(networks, reply.createTypedArray(Network.CREATOR));
    }

    @Test
    public void setUnderlyingNetworksKeepsEmptyResetsTheCoreAndTearsDownOnNull() throws Exception {
        Network[] wifi = {ShadowNetwork.newInstance(100)};
        underlying(wifi, 1);
        // With the core stopped, the networks are accepted but the reset is skipped.
        assertTrue(logs.contains("核心未运行，跳过重置网络"));
        assertEquals(0, stub.startVpn(NODE));
        underlying(wifi, 1);
        assertTrue(logs.contains("核心层已重置网络（连接 / UDP 会话 / DNS 缓存，重判地址族）"));
        // An empty array is accepted and leaves the core running.
        underlying(new Network[0], 1);
        assertTrue(SkylineCore.running);
        // A null array answers 0 and tears the core down.
        underlying(null, 0);
        assertFalse(SkylineCore.running);
    }
}
