package app.vpn2

/**
 * The node a tunnel runs with. [password] is startVpn's "uuid".
 */
data class TunnelConfig(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val host: String,
    @JvmField val port: Int,
    @JvmField val password: String,
    @JvmField val method: String,
    @JvmField val xrayConfig: String,
    @JvmField val global: Boolean,
    @JvmField val timeoutSeconds: Int,
    @JvmField val nodeId: Long,
    @JvmField val ipv6: String,
    @JvmField val nodeDomain: String,
    @JvmField val deviceId: String,
)
