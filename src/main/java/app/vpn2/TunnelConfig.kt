package app.vpn2

/**
 * The node a tunnel runs with. [alias] is the node password (startVpn's "uuid"), [path] its
 * method, [tls] the node domain and [domain] the device id.
 */
data class TunnelConfig(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val host: String,
    @JvmField val port: Int,
    @JvmField val alias: String,
    @JvmField val path: String,
    @JvmField val xrayConfig: String,
    @JvmField val global: Boolean,
    @JvmField val timeoutSeconds: Int,
    @JvmField val nodeId: Long,
    @JvmField val ipv6Address: String,
    @JvmField val tls: String,
    @JvmField val domain: String,
)
