/*
 * Keeps the VPN service's underlying network on the best available network by reacting to
 * ConnectivityManager callbacks. onAvailable and onCapabilitiesChanged decide whether a new
 * network replaces the current one: validated Ethernet comes first, then Wi-Fi, and other networks
 * only when nothing is current. Every chosen network goes through switchNetwork, which records it,
 * reports CONNECTED and calls setUnderlyingNetworks. When the current network is lost, onLost
 * picks a replacement with findBestNetwork, or reports RECONNECTING and starts
 * networkRetryCoroutine in retryJob. All these decisions read currentNetwork as shared state.
 */
package app.vpn2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.torletra.vpn.SystemVpnService
import e6.SharedSuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NetworkConnectivityMonitor(
    private val vpnService: SystemVpnService
) : ConnectivityManager.NetworkCallback() {

    val connectivityManager =
        vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Null until the first switch and again after the current network is lost; only switchNetwork
     * and onLost write it, and equality checks against it skip repeat switches and ignore losses
     * of other networks.
     */
    private var currentNetwork: Network? = null

    /**
     * Read by networkRetryCoroutine. 30 tries at 1000 ms gives about 30 s of searching before
     * DISCONNECTED is shown.
     */
    val retryDelayMs = 1000L
    val maxRetries = 30
    /**
     * Wait length named in the log line before a pending Wi-Fi switch.
     */
    val wifiWaitMs = 1200L

    /**
     * Runs networkRetryCoroutine; only onLost starts it, and every switchNetwork call and every
     * loss of the current network cancel it.
     */
    private var retryJob: Job? = null
    /**
     * Pending delayed Wi-Fi switch; it is cancelled before each preempting switch and on any loss,
     * so an unvalidated Wi-Fi cannot take over after another network already did.
     */
    private var switchJob: Job? = null

    override fun onAvailable(network: Network) {
        SystemVpnService.logger.info("onAvailable: $network")

        // A network whose capabilities are already gone, or that lacks INTERNET, is ignored.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return
        if (!capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) return

        // 1) 有线网络优先：已验证就立即切换
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) &&
            capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            if (!isCurrentWiredValidated()) {
                SystemVpnService.logger.info("有线网络已验证，优先切换: $network")
                switchJob?.cancel()
                switchNetwork(network)
                return
            }
        }

        // 2) Wi-Fi 不抢占：如果当前已是经过验证的有线，则不切换
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
            // False when nothing is current or the current network's capabilities are gone.
            val currentIsWifi = currentNetwork?.let {
                connectivityManager.getNetworkCapabilities(it)
                    ?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: false

            // 已经在 Wi-Fi 时不切换
            if (!currentIsWifi) {
                if (isCurrentWiredValidated()) {
                    SystemVpnService.logger.info("当前为有线网络，Wi-Fi 不抢占: $network")
                    return
                }

                if (capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    SystemVpnService.logger.info("WiFi已验证，立即切换")
                    switchJob?.cancel()
                    switchNetwork(network)
                    return
                }

                SystemVpnService.logger.info("WiFi可用未验证，${wifiWaitMs}ms后切换（或验证到达时立即切换）")
                // Only the newest unvalidated Wi-Fi candidate is left waiting.
                switchJob?.cancel()
                // The wait and the checks after it are e6.SharedSuspendLambda kind 10.
                switchJob = vpnService.ioScope.launch(block = SharedSuspendLambda(this, network, null, 10) as suspend CoroutineScope.() -> Unit)
                return
            }
        }

        // 3) 其他网络（有线/蜂窝）仅在当前无可用网络时使用
        if (currentNetwork == null || connectivityManager.getNetworkCapabilities(currentNetwork!!) == null) {
            if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
                SystemVpnService.logger.info("使用有线网络: $network")
            } else {
                SystemVpnService.logger.info("使用蜂窝网络: $network")
            }
            switchNetwork(network)
        }
    }

    /**
     * Only updates with both INTERNET and VALIDATED count, which is how a waiting unvalidated
     * Wi-Fi gets taken early once it validates.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: android.net.NetworkCapabilities) {
        if (capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {

            // 有线优先：只要当前不是已验证有线，就立即切换
            if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) && !isCurrentWiredValidated()) {
                SystemVpnService.logger.info("有线网络已通过验证，优先切换: $network")
                switchJob?.cancel()
                switchNetwork(network)
                return
            }

            if (!isCurrentWiredValidated()) {
                val currentIsWifi = currentNetwork?.let {
                    connectivityManager.getNetworkCapabilities(it)
                        ?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
                } ?: false

                if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) && !currentIsWifi) {
                    SystemVpnService.logger.info("WiFi已通过验证，取消等待，立即切换")
                    switchJob?.cancel()
                    switchNetwork(network)
                    return
                }

                // Ethernet and Wi-Fi with a non-Wi-Fi current were handled above, and Wi-Fi with a
                // Wi-Fi current implies currentNetwork is set, so a network reaching here with
                // nothing current is neither Ethernet nor Wi-Fi.
                if (currentNetwork == null) {
                    SystemVpnService.logger.info("蜂窝已验证，切换: $network")
                    switchNetwork(network)
                }
            }
        }
    }

    override fun onLost(network: Network) {
        SystemVpnService.logger.info("网络丢失: $network")

        // Cancelled on every loss, even of a network that is not current.
        switchJob?.cancel()

        if (network == currentNetwork) {
            currentNetwork = null
            retryJob?.cancel()

            // currentNetwork is cleared first so the retry loop and later callbacks see no current
            // network.
            val bestNetwork = findBestNetwork()
            if (bestNetwork != null) {
                SystemVpnService.logger.info("立即切换到替代网络: $bestNetwork")
                switchNetwork(bestNetwork)
            } else {
                SystemVpnService.logger.info("未找到替代网络，进入重试")
                vpnService.broadcastStatus(ConnectionState.RECONNECTING)
                SystemVpnService.updateForegroundNotification(vpnService, ConnectionState.RECONNECTING)

                retryJob = vpnService.ioScope.launch {
                    networkRetryCoroutine(vpnService)
                }
            }
        }
    }

    fun switchNetwork(network: Network) {
        // A repeat switch to the same network does nothing, so the status is not broadcast again.
        if (network == currentNetwork) return

        SystemVpnService.logger.info("切换底层网络: $network")
        currentNetwork = network

        // Called from networkRetryCoroutine, this cancels that coroutine's own job, which returns
        // straight after.
        retryJob?.cancel()
        vpnService.broadcastStatus(ConnectionState.CONNECTED)
        SystemVpnService.updateForegroundNotification(vpnService, ConnectionState.CONNECTED)

        // The VPN then routes over this single network.
        vpnService.setUnderlyingNetworks(arrayOf(network))
    }

    /**
     * Skips VPN networks (NOT_VPN) and checks in this order: validated Ethernet, then the first
     * Wi-Fi with INTERNET whether validated or not, then the first other INTERNET network.
     * Example: for [cellular, unvalidated Wi-Fi] the first pass finds nothing, the second stores
     * cellular as fallback and then returns the Wi-Fi.
     */
    fun findBestNetwork(): Network? {
        val cm = connectivityManager

        // 1) 优先有线且已验证
        cm.allNetworks.forEach { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@forEach
            if (caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
            ) {
                return net
            }
        }

        // 2) 优先 Wi-Fi，否则返回第一个可用网络（兜底）
        var fallback: Network? = null
        cm.allNetworks.forEach { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@forEach
            if (caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            ) {
                if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                    return net
                }
                if (fallback == null) {
                    fallback = net
                }
            }
        }

        return fallback
    }

    /**
     * False when nothing is current or the current network has vanished (its capabilities are
     * null).
     */
    fun isCurrentWiredValidated(): Boolean {
        val cur = currentNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(cur) ?: return false
        return caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) &&
                caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
