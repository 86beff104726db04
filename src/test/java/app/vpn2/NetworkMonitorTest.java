/*
 * Drives the NetworkConnectivityMonitor that a running tunnel registers, using networks built in
 * ShadowConnectivityManager. setUp starts the VPN through the service's binder stub so the monitor
 * exists, then takes the first registered network callback. The tests check which network the VPN
 * is pinned to, read back from the service logger's lines, along with the notification text and
 * the status payloads sent over the binding. Validated ethernet is preferred, then wifi, and a
 * usable current network is kept over a candidate of equal rank.
 */
package app.vpn2;

import static android.net.NetworkCapabilities.*;
import static com.torletra.skyline.BindingTest.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.Looper;
import com.torletra.skyline.*;
import com.torletra.skyline.core.SkylineCore;
import com.torletra.vpn.SystemVpnService;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlinx.coroutines.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, OrderedBroadcastShadow.class})
public class NetworkMonitorTest {
    private final ShadowConnectivityManager cm =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    private ServiceController<SystemVpnService> service;
    private NetworkConnectivityMonitor monitor;
    private List<String> logs;

    @Before
    public void setUp() {
        // The shadows and the core's running flag are static, so they are reset before each
        // service is built.
        TunBuilderShadow.reset();
        OrderedBroadcastShadow.reset();
        SkylineCore.running = false;
        service = Robolectric.buildService(SystemVpnService.class).create();
        // startVpn has to return 0, or no tunnel is running and no monitor gets registered.
        assertEquals(0, ((SystemVpnStub) service.get().onBind(new Intent())).startVpn(BindingTest.NODE));
        // The running tunnel registered the service's monitor with ConnectivityManager.
        monitor = (NetworkConnectivityMonitor) cm.getNetworkCallbacks().iterator().next();
        // The logger's lines as a list that keeps growing, which pinned reads from.
        logs = BindingTest.logs(SystemVpnService.Companion.getLogger());
    }

    @After
    public void tearDown() {
        // Destroying the service tears the tunnel down between tests.
        service.destroy();
    }

    // Registers a network with INTERNET and NOT_VPN, plus VALIDATED when asked, without telling
    // the monitor.
    private Network network(int id, boolean validated, int transport) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities.Builder caps = new NetworkCapabilities.Builder().addTransportType(transport)
                .addCapability(NET_CAPABILITY_INTERNET).addCapability(NET_CAPABILITY_NOT_VPN);
        cm.addNetwork(network, null);
        cm.setNetworkCapabilities(network, (validated ? caps.addCapability(NET_CAPABILITY_VALIDATED) : caps).build());
        return network;
    }

    // Like network, but also sends onAvailable to the monitor.
    private Network available(int id, boolean validated, int transport) {
        Network network = network(id, validated, transport);
        monitor.onAvailable(network);
        return network;
    }

    // Removed from ConnectivityManager before onLost, so the monitor's search for an alternative
    // no longer sees it.
    private void lose(Network network) {
        cm.removeNetwork(network);
        monitor.onLost(network);
    }

    /** The network the VPN was last pinned to with setUnderlyingNetworks. */
    private String pinned() {
        String last = null;
        for (String line : logs.toArray(new String[0])) {
            // Skips lines that contain "size" and strips the 8-character prefix, which leaves the
            // network id.
            last = line.startsWith("设置底层网络: ") && !line.contains("size") ? line.substring(8) : last;
        }
        return last;
    }

    private List<String> statuses() {
        return sent("onStatusChange", "payload");
    }

    private String text() {
        // The text of the notification posted with id 1.
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void validatedEthernetWinsWifiNextOthersOnlyWithoutAUsableCurrentNetwork() {
        Network cellular = available(100, true, TRANSPORT_CELLULAR);
        // The first validated network is pinned.
        assertEquals("100", pinned());
        // The text names the transport of the system's active network (Robolectric's mobile one).
        assertEquals("连接至移动数据网络", text());
        monitor.onAvailable(cellular);
        // Announcing the current network again changes nothing; clearing its capabilities makes it
        // unusable, so the next validated cellular replaces it.
        cm.setNetworkCapabilities(cellular, null);
        available(101, true, TRANSPORT_CELLULAR);
        assertEquals("101", pinned());
        // A cellular network of equal rank does not displace a usable current one.
        available(102, true, TRANSPORT_CELLULAR);
        assertEquals("101", pinned());
        // Validated wifi beats cellular.
        available(103, true, TRANSPORT_WIFI);
        assertEquals("103", pinned());
        // Unvalidated ethernet does not beat validated wifi.
        available(104, false, TRANSPORT_ETHERNET);
        assertEquals("103", pinned());
        available(105, true, TRANSPORT_ETHERNET);
        available(106, true, TRANSPORT_WIFI);
        available(107, true, TRANSPORT_ETHERNET);
        // Validated ethernet takes over, and neither a later wifi nor another ethernet displaces
        // it.
        assertEquals("105", pinned());
        // Each of the four pins (100, 101, 103 and 105) sends connected.
        assertEquals(List.of("connected", "connected", "connected", "connected"), statuses());
    }

    @Test
    public void unvalidatedWifiIsTakenAfterTheWifiWait() throws Exception {
        available(100, true, TRANSPORT_CELLULAR);
        long start = System.currentTimeMillis();
        // Unvalidated wifi is not taken at once.
        available(101, false, TRANSPORT_WIFI);
        assertEquals("100", pinned());
        // It is taken only after at least 1200 ms of real time.
        BindingTest.waitFor(() -> "101".equals(pinned()));
        assertTrue(System.currentTimeMillis() - start >= 1200);
    }

    @Test
    public void onLossTheBestAlternativeAtOnceElseReconnectingAndRetries() throws Exception {
        // Only the wired network is announced; the others are just registered, so the monitor has
        // to find them itself on a loss.
        Network wired = available(100, true, TRANSPORT_ETHERNET);
        Network cellular = network(101, true, TRANSPORT_CELLULAR);
        Network wifi = network(102, false, TRANSPORT_WIFI);
        Network wired2 = network(103, true, TRANSPORT_ETHERNET);
        lose(wired);
        // Losing validated ethernet picks the other validated ethernet.
        assertEquals("103", pinned());
        lose(wired2);
        // With no ethernet left, even unvalidated wifi beats validated cellular.
        assertEquals("102", pinned());
        lose(wifi);
        assertEquals("101", pinned());
        lose(cellular);
        // Nothing is left, so the notification shows reconnecting.
        assertEquals("正在重新连接 VPN...", text());
        // Only added, never announced, so the retry loop has to find it.
        network(104, true, TRANSPORT_CELLULAR);
        BindingTest.waitFor(() -> "104".equals(pinned()));
        // Four switches send connected, the loss sends reconnecting and the recovery sends
        // connected.
        assertEquals(List.of("connected", "connected", "connected", "connected", "reconnecting", "connected"), statuses());
    }

    @Test
    public void afterThirtyRetriesAtOneSecondItReportsE3001AndDisconnected() {
        // Losing the only network starts reconnecting.
        lose(available(100, true, TRANSPORT_CELLULAR));
        // The retry loop itself, on the main looper's clock instead of onLost's real-time one.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                (scope, c) -> NetworkRetryCoroutineKt.networkRetryCoroutine(monitor, service.get(), c));
        // At 29,999 ms the thirty one-second retries are not finished, so the status is still
        // reconnecting.
        shadowOf(Looper.getMainLooper()).idleFor(29_999, TimeUnit.MILLISECONDS);
        assertEquals(List.of("connected", "reconnecting"), statuses());
        // The last millisecond reaches 30,000 ms and the loop gives up with disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertEquals(List.of("connected", "reconnecting", "disconnected"), statuses());
        // The failure also goes out as a NATIVE_ERROR broadcast carrying code E3001.
        assertTrue(sent("com.torletra.skyline.NATIVE_ERROR", "code").contains("E3001"));
    }
}
