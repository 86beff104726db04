package com.torletra.skyline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import aidl.ServiceProxy;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import app.vpn.SingleReplyResult;
import app.vpn2.SkylineTunnel;
import app.vpn2.SystemVpnStub;
import app.vpn2.TunnelConfig;
import com.torletra.skyline.core.SkylineCore;
import com.torletra.vpn.SystemVpnService;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN jobs from the channel through the bound service to the core stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, OrderedBroadcastShadow.class, DrmDeviceShadow.class, ProcessMemoryShadow.class})
public class VpnJobsTest {
    // Base node fields for startVpn; tests append more fields after it, each starting with a
    // comma.
    private static final String NODE = "tunId:'t1',name:'Tokyo',port:443,uuid:'secret-uuid',method:'aes-128-gcm',host:'203.0.113.7'";
    private AppHost host;
    private SystemVpnService svc;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Core statics persist across tests in the same JVM, so they are cleared before the host
        // is built.
        SkylineCore.host = SkylineCore.ipv6 = SkylineCore.name = SkylineCore.deviceId = SkylineCore.mode = null;
        SkylineCore.running = false;
        SkylineCore.rulesChecks = 0;
        SkylineTunnel.updateRulesUnavailable = false;
        MainActivity.Companion.getCheckVpnFailureCount().set(0);
        host = new AppHost(line -> {});
        svc = host.service.get();
        activity = host.activity.get();
    }

    private String start(String fields) throws Exception {
        // Wraps NODE plus the extra fields in braces and returns the channel reply text, e.g.
        // success 0.
        return host.play("startVpn {" + NODE + fields + "}");
    }

    private long dart(String... parts) {
        // Counts lines sent to Dart that contain every given part; e.g. onVpnStatus with expired
        // counts expiry events.
        return host.toDart.stream().filter(l -> List.of(parts).stream().allMatch(l::contains)).count();
    }

    /** Sends startVpn without waiting for its reply. */
    private Replies startLater() throws Exception {
        Replies replies = new Replies();
        // The fields are decoded from the same NODE text; a reply lands in the list only when the
        // app answers.
        host.messenger().sendFromDart(AppHost.CHANNEL, new MethodCall("startVpn", AppHost.decode(new JSONObject("{" + NODE + "}"))), replies);
        return replies;
    }

    // Records each reply as text in the same form host.play returns, so lists compare directly
    // with expected strings; error details are dropped.
    static final class Replies extends ArrayList<String> implements MethodChannel.Result {
        public void success(Object v) { add("success " + AppHost.json(v)); }
        public void error(String c, String m, Object d) { add("error " + c + " " + m); }
        public void notImplemented() { add("notImplemented"); }
    }

    /** The :vpn process died: its binder answers every call with DeadObjectException. */
    private void connectDeadService() {
        // Delivered as a fresh connection, so the activity wraps this binder as its service.
        activity.getServiceConnection().onServiceConnected(new ComponentName(activity, SystemVpnService.class), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        });
    }

    // Polls for up to ten seconds of wall time, running the looper every 10 ms. A last idle runs
    // anything posted as the condition became true. On timeout it returns without failing, leaving
    // the caller's assertions to catch it.
    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            host.idle();
            Thread.sleep(10);
        }
        host.idle();
    }

    @Test
    public void startVpnGivesCoreTheNodeInSmartMode() throws Exception {
        // The extended fields reach the core in the order core() prints them; global:false selects
        // smart mode.
        assertEquals("success 0", start(",global:false,nodeId:42,ipv6:'2001:db8::7',nodeDomain:'n7.example',deviceId:'dev-1'"));
        assertEquals("203.0.113.7/443 aes-128-gcm secret-uuid 2001:db8::7 n7.example 42 dev-1", core());
        assertEquals("smart", SkylineCore.mode);
        assertEquals(svc.getCore().tunFd.getFd(), SkylineCore.fd);
        assertTrue(SkylineCore.workDir.endsWith("/skyline"));
        // The core's memory limit is 85% of the large memory class truncated to whole megabytes,
        // e.g. 512 gives 435.
        int large = svc.getSystemService(ActivityManager.class).getLargeMemoryClass();
        assertEquals((int) (large * 0.85), SkylineCore.memLimitMB);
        // Smart mode routes only the fake-IP block, not the default route, and excludes this app
        // and another listed package from the tunnel.
        assertTrue(TunBuilderShadow.routes.contains("198.18.0.0/15"));
        assertFalse(TunBuilderShadow.routes.contains("0.0.0.0/0"));
        assertTrue(TunBuilderShadow.disallowed.containsAll(List.of("com.torletra.skyline", "com.tencent.mm")));
        Notification shown = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Tokyo", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void consentLauncherOkStartsAndPendingStartWindow() throws Exception {
        // Drains the start-up requests so the next started-for-result activity is the VPN consent
        // screen.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the storage permission request made at start-up
        }
        // Consent is needed, so the first start waits on the consent screen and holds its reply.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Replies first = startLater();
        host.idle();
        assertTrue(first.isEmpty());
        // A second start while the first waits is refused at once with E3002.
        assertEquals("error E3002 sub process already started", start(""));
        // After 46 simulated seconds the pending start is past its window. The next startVpn
        // answers the first with E3010 and becomes the pending start itself.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
        Replies third = startLater();
        assertEquals(List.of("error E3010 VPN启动超时，请重试"), first);
        // Granting consent now completes the third call, and await polls until its reply arrives.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await(() -> !third.isEmpty());
        assertEquals(List.of("success 0"), third);
        assertTrue(SkylineCore.running);
    }

    @Test
    public void startVpnErrors() throws Exception {
        // In order: a non-map argument, a node missing required fields, a failed establish, and an
        // out-of-range port.
        assertEquals("error 1 Invalid arguments for startVpn", host.play("startVpn []"));
        assertEquals("error E3005 VPN 参数无效", host.play("startVpn {tunId:'t1',host:'203.0.113.7',port:443}"));
        TunBuilderShadow.failEstablish = true;
        assertEquals("error 1 VPN 启动失败", start(""));
        TunBuilderShadow.failEstablish = false;
        // Port 70000 is above 65535, so the tunnel fails to start. This also reports one core_exit
        // start_failed status to Dart, and the node is cleared.
        assertEquals("error 2 隧道启动失败", host.play("startVpn {" + NODE.replace("443", "70000") + "}"));
        host.idle();
        assertEquals(1, dart("onVpnStatus", "core_exit", "start_failed"));
        assertFalse(SkylineCore.running);
        assertNull(svc.getCurrentNode());
    }

    @Test
    public void startVpnWhenServiceIsLost() throws Exception {
        ComponentName name = new ComponentName(activity, SystemVpnService.class);
        // With the binder dead, startVpn answers E3009 and the activity falls back to
        // SystemVpnStub.
        connectDeadService();
        assertEquals("error E3009 VPN Service 未初始化", start(""));
        host.idle();
        assertTrue(activity.vpnService instanceof SystemVpnStub);
        // No service comes back within 3 s: withTimeout's exception takes the generic path.
        shadowOf(activity.getApplication()).declareComponentUnbindable(name);
        activity.getServiceConnection().onServiceDisconnected(name);
        assertEquals("error E9999 Timed out waiting for 3000 ms", start(""));
    }

    @Test
    public void startVpnAnswersTimeoutWhileServiceHangs() throws Exception {
        // The binder blocks every transaction until released, so startVpn has to give up on its
        // own. The finally releases the blocked thread even when the assertion fails.
        CountDownLatch release = new CountDownLatch(1);
        activity.getServiceConnection().onServiceConnected(new ComponentName(activity, SystemVpnService.class), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return false;
            }
        });
        try {
            assertEquals("error E3006 VPN启动超时(30s)", start(""));
        } finally {
            release.countDown();
        }
    }

    @Test
    public void stopVpnWhenServiceDiedCountsAsStopped() throws Exception {
        connectDeadService();
        // A dead service on stop counts as already stopped: success 0, and the activity falls back
        // to the stub.
        assertEquals("success 0", host.play("stopVpn {}"));
        host.idle();
        assertTrue(activity.vpnService instanceof SystemVpnStub);
    }

    @Test
    public void timeoutSecondsExpiryTearsDown() throws Exception {
        // A one-second lifetime: await waits until the core stops and a status event reaches Dart.
        // After that, exactly one expired event has been sent, and neither a node nor a TUN
        // descriptor remains.
        assertEquals("success 0", start(",timeout_seconds:1"));
        await(() -> !SkylineCore.running && dart("onVpnStatus") > 0);
        assertEquals(1, dart("onVpnStatus", "expired"));
        assertNull(svc.getCurrentNode());
        assertNull(svc.getCore().tunFd);
    }

    @Test
    public void stopVpnTearsDownAndCheckVpnFollows() throws Exception {
        // Stopping closes the TUN descriptor, leaves the foreground, releases the wake lock and
        // drops every network callback, after which checkVpn answers false.
        start("");
        assertEquals("success true", host.call("checkVpn", null));
        ParcelFileDescriptor tun = svc.getCore().tunFd;
        assertEquals("success 0", host.play("stopVpn {}"));
        assertFalse(SkylineCore.running);
        assertFalse(tun.getFileDescriptor().valid());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(svc.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertEquals("success false", host.call("checkVpn", null));
    }

    @Test
    public void checkVpnWithServiceGoneReportsFirstThreeFailures() throws Exception {
        // Drained first so only errors raised by this test are counted.
        host.call("drainPendingNativeErrors", null);
        activity.getServiceConnection().onServiceDisconnected(new ComponentName(activity, SystemVpnService.class));
        // Four failed checks, but only the first three are reported to Dart as E3009; the counter
        // behind this was reset in setUp. coreStatus then answers an empty string.
        for (int i = 0; i < 4; i++) {
            assertEquals("success false", host.call("checkVpn", null));
        }
        host.idle();
        assertEquals(3, dart("onNativeError", "E3009", "checkVpn failed"));
        assertEquals("success \"\"", host.call("coreStatus", null));
    }

    @Test
    public void setModeSwitchesTunAndCore() throws Exception {
        host.call("drainPendingNativeErrors", null);
        start(",global:false");
        SkylineTunnel tunnel = svc.getCore();
        ParcelFileDescriptor smart = tunnel.tunFd;
        // Setting the current mode keeps the very same TUN descriptor. Switching to global builds
        // a new one with the default route, hands its fd to the core and closes the old one.
        assertEquals("success 0", host.play("setMode {global:false}"));
        assertSame(smart, tunnel.tunFd);
        assertEquals("success 0", host.play("setMode {global:true}"));
        assertEquals("global", SkylineCore.mode);
        assertEquals(tunnel.tunFd.getFd(), SkylineCore.fd);
        assertFalse(smart.getFileDescriptor().valid());
        assertTrue(TunBuilderShadow.routes.contains("0.0.0.0/0"));
        // The core refuses to restart on the new TUN: the tunnel is lost.
        TunnelConfig n = svc.getCurrentNode();
        // Rebuilt with port 0 and every other field copied, so the next restart fails.
        svc.setCurrentNode(new TunnelConfig(n.id, n.name, n.host, 0, n.password, n.method, n.xrayConfig, n.global,
                n.timeoutSeconds, n.nodeId, n.ipv6, n.nodeDomain, n.deviceId));
        assertEquals("error 2 隧道启动失败", host.play("setMode {global:false}"));
        host.idle();
        assertNull(tunnel.tunFd);
        assertNull(svc.getCurrentNode());
        assertEquals(1, dart("onVpnStatus", "core_exit", "set_mode_restart_failed"));
        // With no node left, a further setMode fails with error 1, as a start does.
        assertEquals("error 1 VPN 启动失败", host.play("setMode {global:true}"));
    }

    @Test
    public void switchNodeBasicAndExtended() throws Exception {
        host.call("drainPendingNativeErrors", null);
        start(",deviceId:'dev-1'");
        // A basic switch passes only server, port, method and password. The core then gets null or
        // 0 for the extended fields, while the stored node keeps the earlier device id; an
        // extended switch replaces them all.
        assertEquals("success 0", host.play("switchNode {server:'203.0.113.8',port:8443,method:'chacha20',password:'pw2'}"));
        assertEquals("203.0.113.8/8443 chacha20 pw2 null null 0 null", core());
        assertEquals("203.0.113.8 8443 chacha20 pw2 0 dev-1", node());
        assertEquals("success 0", host.play("switchNode {server:'203.0.113.9',port:9443,method:'m9',password:'pw3',nodeId:7,"
                + "ipv6:'2001:db8::9',nodeDomain:'n9.example',deviceId:'dev-2'}"));
        assertEquals("203.0.113.9/9443 m9 pw3 2001:db8::9 n9.example 7 dev-2", core());
        assertEquals("203.0.113.9 9443 m9 pw3 7 dev-2", node());
        assertEquals("n9.example 2001:db8::9", svc.getCurrentNode().nodeDomain + " " + svc.getCurrentNode().ipv6);
        // A failed switch answers error 2 and reports E3007 to Dart; after stopVpn, a switch finds
        // no tunnel and answers error 1.
        assertEquals("error 2 隧道启动失败", host.play("switchNode {server:'203.0.113.8',port:70000,method:'m',password:'p'}"));
        host.idle();
        assertEquals(1, dart("onNativeError", "E3007"));
        host.play("stopVpn {}");
        assertEquals("error 1 VPN 启动失败", host.play("switchNode {server:'203.0.113.8',port:8443,method:'m',password:'p'}"));
    }

    @Test
    public void nodeIdRangeAndFakeIpv4Range() throws Exception {
        start("");
        // server, nodeId sent -> nodeId and device id the core gets (none outside the extended entry)
        for (String c : List.of("203.0.113.9 4294967295 4294967295 d", "203.0.113.9 4294967296 0 d", "198.17.255.9 7 7 d",
                "198.18.0.9 7 7 null", "198.19.255.9 7 7 null", "198.20.0.9 7 7 d")) {
            // Each case is server, nodeId sent, nodeId expected and device id expected.
            // 4294967295, the largest unsigned 32-bit value, passes through, while 4294967296
            // becomes 0. Servers inside the fake-IP /15 block give the core no device id, unlike
            // those just below or above it.
            String[] v = c.split(" ");
            assertEquals("success 0", host.play("switchNode {server:'" + v[0] + "',port:9443,method:'m',password:'p',nodeId:" + v[1] + ",deviceId:'d'}"));
            // The case string doubles as the failure message, naming the case that broke.
            assertEquals(c, v[2] + " " + v[3], SkylineCore.nodeId + " " + SkylineCore.deviceId);
        }
    }

    @Test
    public void coreStatusAndUpdateRules() throws Exception {
        start("");
        // updateRules answers ok and runs one rules check while connected, not_connected after
        // stop, and unsupported once the tunnel reports it cannot update.
        JSONObject core = status();
        assertEquals("smart 203.0.113.7 true", core.getString("mode") + " " + core.getString("host") + " " + core.getBoolean("running"));
        assertEquals("success \"ok\"", host.call("updateRules", null));
        assertEquals(1, SkylineCore.rulesChecks);
        host.play("stopVpn {}");
        assertEquals("success \"not_connected\"", host.call("updateRules", null));
        SkylineTunnel.updateRulesUnavailable = true;
        assertEquals("success \"unsupported\"", host.call("updateRules", null));
    }

    @Test
    public void jobsThroughServiceProxy() throws Exception {
        // Forwarding transact to the service's own stub makes every job marshal through parcels in
        // both directions.
        Binder stub = (Binder) svc.onBind(new Intent());
        // The service in another process: the app gets a binder with no local interface.
        activity.getServiceConnection().onServiceConnected(new ComponentName(activity, SystemVpnService.class), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        assertTrue(activity.vpnService instanceof ServiceProxy);
        assertEquals("success 0", start(",global:false"));
        assertEquals("success true", host.call("checkVpn", null));
        assertEquals("success 0", host.play("setMode {global:true}"));
        assertEquals("global", SkylineCore.mode);
        assertEquals("success 0", host.play("switchNode {server:'203.0.113.8',port:8443,method:'m8',password:'pw8'}"));
        assertEquals("203.0.113.8/8443 m8 pw8 null null 0 null", core());
        // nodeDomain lands in the core's name field; without ipv6 or deviceId, those stay null.
        assertEquals("success 0", host.play("switchNode {server:'203.0.113.9',port:9443,method:'m9',password:'pw9',nodeId:9,nodeDomain:'n9'}"));
        assertEquals("203.0.113.9/9443 m9 pw9 null n9 9 null", core());
        assertEquals(9, status().getLong("nodeId"));
        assertEquals("success \"ok\"", host.call("updateRules", null));
        assertEquals("success 0", host.play("stopVpn {}"));
        assertEquals("success false", host.call("checkVpn", null));
    }

    @Test
    public void singleReplyResultAnswersOnce() {
        // SingleReplyResult forwards only the first reply; the later success and notImplemented
        // are dropped.
        Replies dart = new Replies();
        SingleReplyResult reply = new SingleReplyResult(dart, "startVpn");
        reply.error("E3010", "late", null);
        reply.success(0);
        reply.notImplemented();
        assertEquals(List.of("error E3010 late"), dart);
    }

    private JSONObject status() throws Exception {
        // coreStatus replies with a JSON string inside the reply text. This skips the eight
        // characters of "success " and decodes that string to get the inner object.
        return new JSONObject((String) new JSONTokener(host.call("coreStatus", null).substring(8)).nextValue());
    }

    // Missing fields print as null and an unset nodeId as 0, as in the basic switchNode case.
    private static String core() {
        return SkylineCore.host + "/" + SkylineCore.port + " " + SkylineCore.method + " " + SkylineCore.password + " "
                + SkylineCore.ipv6 + " " + SkylineCore.name + " " + SkylineCore.nodeId + " " + SkylineCore.deviceId;
    }

    private String node() {
        TunnelConfig n = svc.getCurrentNode();
        return n.host + " " + n.port + " " + n.method + " " + n.password + " " + n.nodeId + " " + n.deviceId;
    }
}
