package com.torletra.skyline;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aidl.ISystemVpnService;
import aidl.ServiceProxy;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Network;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import androidx.lifecycle.LifecycleOwnerKt;
import app.vpn.ChainedUncaughtExceptionHandler;
import app.vpn.CodedException;
import app.vpn.PendingNativeErrors;
import app.vpn2.SkylineTunnel;
import app.vpn2.SystemVpnStub;
import com.torletra.skyline.core.SkylineCore;
import com.torletra.vpn.SystemVpnService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import kotlin.Lazy;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.TimeoutCancellationException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, OrderedBroadcastShadow.class})
public class BindingTest {
    static final String NODE = "{\"tunId\":\"t1\",\"host\":\"node.invalid\",\"port\":443,\"uuid\":\"u\",\"method\":\"m\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName name = new ComponentName(app, SystemVpnService.class);
    private AppHost host;
    private MainActivity activity;
    private SystemVpnStub stub;

    @Before
    public void setUp() {
        MainActivity.bindRetryTotal.set(0);
        // Android calls onServiceDisconnected only when the service's process goes, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        SkylineCore.running = false;
        SkylineCore.host = null;
        host = new AppHost(line -> {});
        activity = host.activity.get();
        stub = (SystemVpnStub) host.service.get().onBind(new Intent());
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, MILLISECONDS);
    }

    private Deferred<Object> awaitService() {
        Deferred<Object> waiting = BuildersKt.async(LifecycleOwnerKt.getLifecycleScope(activity),
                Dispatchers.getMain(), CoroutineStart.DEFAULT, (scope, c) -> activity.awaitVpnService(c));
        host.idle();
        return waiting;
    }

    static List<String> logs(Logger logger) {
        List<String> lines = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return lines;
    }

    @Test
    public void connectionTakesTheServiceAndReleasesWaiters() {
        // onCreate bound; the in-process connection hands over the stub itself.
        assertSame(stub, activity.vpnService);
        activity.vpnService = null;
        activity.bound = false;
        activity.bindRetries = 2;
        activity.bindingDiedCount = 1;
        activity.appScope = CompletableDeferredKt.CompletableDeferred(null);
        Deferred<Object> waiting = awaitService();
        assertSame(stub, waiting.getCompleted());
        assertEquals(0, activity.bindRetries);
        assertEquals(0, activity.bindingDiedCount);
        // A binder from another process is wrapped in the proxy.
        IBinder remote = new Binder();
        activity.getServiceConnection().onServiceConnected(name, remote);
        assertSame(remote, ((ServiceProxy) activity.vpnService).remote);
    }

    @Test
    public void awaitVpnServiceGivesUpAfterThreeSecondsAndWithoutServiceThrows3009() {
        activity.vpnService = null;
        activity.appScope = CompletableDeferredKt.CompletableDeferred(null);
        Deferred<Object> waiting = awaitService();
        idleFor(2999);
        assertFalse(waiting.isCompleted());
        idleFor(1);
        assertTrue(waiting.getCompletionExceptionOrNull() instanceof TimeoutCancellationException);
        // The connection is lost again before the waiter resumes.
        waiting = awaitService();
        activity.getServiceConnection().onServiceConnected(name, stub);
        activity.getServiceConnection().onServiceDisconnected(name);
        host.idle();
        assertEquals(3009, ((CodedException) waiting.getCompletionExceptionOrNull()).code);
    }

    @Test
    public void onStartRebindsAfterTheRebindIntervalRestoringSpentBudgets() {
        shadowOf(app).declareComponentUnbindable(name);
        activity.vpnService = null;
        activity.bindRetries = 3;
        activity.bindingDiedCount = 3;
        long last = SystemClock.elapsedRealtime() - 1999;
        activity.setLastBindAttemptTime(last);
        host.activity.pause().stop().restart().resume();
        assertEquals(last, activity.getLastBindAttemptTime());
        assertEquals(3, activity.bindRetries);
        activity.setLastBindAttemptTime(SystemClock.elapsedRealtime() - 2000);
        host.activity.pause().stop().restart().resume();
        assertEquals(SystemClock.elapsedRealtime(), activity.getLastBindAttemptTime());
        assertEquals(0, activity.bindRetries);
        assertEquals(0, activity.bindingDiedCount);
    }

    @Test
    public void lostConnectionsAreRecordedAndRebindWithBackoffWithinTheirBudgets() throws Exception {
        activity.bindRetries = 2;
        activity.getServiceConnection().onServiceDisconnected(name);
        idleFor(1499);
        assertNull(activity.vpnService);
        idleFor(1);
        assertSame(stub, activity.vpnService);
        activity.bindRetries = 3;
        activity.getServiceConnection().onServiceDisconnected(name);
        idleFor(10_000);
        assertNull(activity.vpnService);

        activity.bindingDiedCount = 2;
        activity.getServiceConnection().onBindingDied(name);
        idleFor(1499);
        assertNull(activity.vpnService);
        idleFor(1);
        assertSame(stub, activity.vpnService);
        activity.bindingDiedCount = 3;
        activity.getServiceConnection().onBindingDied(name);
        idleFor(10_000);
        assertNull(activity.vpnService);

        List<String> notes = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 5000; notes.size() < 4 && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            for (Object event : PendingNativeErrors.drainPendingErrors(app)) {
                assertEquals("E3003", ((Map<?, ?>) event).get("code"));
                notes.add((String) ((Map<?, ?>) event).get("message"));
            }
        }
        assertEquals(2, notes.stream().filter("vpn service disconnected unexpectedly"::equals).count());
        assertEquals(2, notes.stream().filter("vpn service binding died"::equals).count());
    }

    @Test
    public void rebindReleasesTheStaleConnectionAndRenewsTheDeferred() {
        activity.vpnService = null;
        Object used = activity.appScope;
        activity.rebindVpnService();
        // Released before binding again, so the connection is bound once.
        assertEquals(List.of(activity.getServiceConnection()), shadowOf(app).getBoundServiceConnections());
        assertNotSame(used, activity.appScope);
        assertFalse(activity.appScope.isCompleted());
        host.idle();
        assertTrue(activity.appScope.isCompleted());
        assertSame(stub, activity.vpnService);
    }

    @Test
    public void onDestroyUnregistersReceiversAndUnbinds() {
        Object nativeErrors = activity.getNativeErrorReceiver();
        Object status = activity.getVpnStatusReceiver();
        host.activity.pause().stop().destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame(nativeErrors, wrapper.broadcastReceiver);
            assertNotSame(status, wrapper.broadcastReceiver);
        }
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.getServiceConnection()));
        assertNull(activity.vpnService);
        activity.ensureBound();
        host.idle();
        assertNull(activity.vpnService);
    }

    @Test
    public void serviceOnCreateInstallsTheCrashRecorderOnceAndBuildsTheCoreOffTheMainThread() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            PendingNativeErrors.installed.set(false);
            ServiceController<SystemVpnService> first = Robolectric.buildService(SystemVpnService.class).create();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof ChainedUncaughtExceptionHandler);
            Robolectric.buildService(SystemVpnService.class).create();
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
            Field core = SystemVpnService.class.getDeclaredField("core");
            core.setAccessible(true);
            Lazy<?> lazy = (Lazy<?>) core.get(first.get());
            for (long deadline = System.currentTimeMillis() + 5000; !lazy.isInitialized() && System.currentTimeMillis() < deadline;) {
                Thread.sleep(10);
            }
            assertTrue(lazy.isInitialized());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void onBindGivesTheStubToEveryBindButTheSystems() {
        List<String> logs = logs(SystemVpnService.Companion.getLogger());
        assertNotSame(stub, host.service.get().onBind(new Intent(VpnService.SERVICE_INTERFACE)));
        assertSame(stub, host.service.get().onBind(new Intent("other").putExtra("errorReportingApiKey", "k")));
        assertTrue(logs.contains("初始化错误报告"));
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    @Test
    public void onRevokeBroadcastsDisconnectedAndPushesRevokedOnlyWithATunnel() throws Exception {
        assertEquals(0, stub.startVpn(NODE));
        host.play("!revoke");
        assertEquals(List.of("disconnected"), sent("onStatusChange", "payload"));
        assertEquals(List.of("revoked"), sent("com.torletra.skyline.VPN_STATUS", "reason"));
        assertFalse(SkylineCore.running);
        host.play("!revoke");
        assertEquals(1, sent("onStatusChange", "payload").size());
        assertEquals(1, sent("com.torletra.skyline.VPN_STATUS", "reason").size());
    }

    @Test
    public void onDestroyTearsDownAndCancelsTheScopesAndTeardownMayRepeat() {
        assertEquals(0, stub.startVpn(NODE));
        host.service.destroy();
        assertFalse(SkylineCore.running);
        assertNull(host.service.get().getCurrentNode());
        assertFalse(CoroutineScopeKt.isActive(host.service.get().getIoScope()));
        host.service.get().teardown();
        assertFalse(stub.isRunning());
    }

    @Test
    public void onTrimMemoryReleasesCoreMemoryFromRunningLow() {
        List<String> logs = logs(SkylineTunnel.logger);
        host.service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertTrue(logs.isEmpty());
        host.service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        host.service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(List.of("内核 releaseMemory 已触发（系统内存偏低）。", "内核 releaseMemory 已触发（系统内存严重不足）。"), logs);
    }

    private Parcel transact(int code, Parcel data) throws Exception {
        Parcel reply = Parcel.obtain();
        assertTrue(stub.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        if (code != IBinder.INTERFACE_TRANSACTION) {
            reply.readException();
        }
        return reply;
    }

    private Parcel token() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.torletra.ISystemVpnService");
        return data;
    }

    private int reachable(String h, int port) throws Exception {
        Parcel data = token();
        data.writeString(h);
        data.writeInt(port);
        return transact(5, data).readInt();
    }

    @Test
    public void isServerReachableConnectsOnlyToAGivenHostAndPort() throws Exception {
        int closed;
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(1, reachable("127.0.0.1", listener.getLocalPort()));
            assertEquals(0, reachable(" ", listener.getLocalPort()));
            assertEquals(0, reachable("127.0.0.1", 0));
            closed = listener.getLocalPort();
        }
        assertEquals(0, reachable("127.0.0.1", closed));
    }

    @Test
    public void setApiKeyAndInterfaceTransactions() throws Exception {
        List<String> logs = logs(SystemVpnService.Companion.getLogger());
        Parcel data = token();
        data.writeString("key");
        assertEquals(0, transact(6, data).dataAvail());
        assertTrue(logs.contains("初始化错误报告"));
        assertEquals("com.torletra.ISystemVpnService", transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain()).readString());
    }

    private Parcel underlying(Network[] networks) throws Exception {
        Parcel data = token();
        data.writeTypedArray(networks, 0);
        return transact(7, data);
    }

    @Test
    public void setUnderlyingNetworksKeepsEmptyResetsTheCoreAndTearsDownOnNull() throws Exception {
        List<String> logs = logs(SystemVpnService.Companion.getLogger());
        Network wifi = ShadowNetwork.newInstance(100);
        Parcel reply = underlying(new Network[] {wifi});
        assertEquals(1, reply.readInt());
        assertEquals(wifi, reply.createTypedArray(Network.CREATOR)[0]);
        assertTrue(logs.contains("核心未运行，跳过重置网络"));
        assertEquals(0, stub.startVpn(NODE));
        assertEquals(1, underlying(new Network[] {wifi}).readInt());
        assertTrue(logs.contains("核心层已重置网络（连接 / UDP 会话 / DNS 缓存，重判地址族）"));
        reply = underlying(new Network[0]);
        assertEquals(1, reply.readInt());
        assertEquals(0, reply.createTypedArray(Network.CREATOR).length);
        assertTrue(SkylineCore.running);
        reply = underlying(null);
        assertEquals(0, reply.readInt());
        assertNull(reply.createTypedArray(Network.CREATOR));
        assertFalse(SkylineCore.running);
    }
}
