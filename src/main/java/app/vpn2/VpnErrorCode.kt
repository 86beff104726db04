/*
 * Codes run from 0 to 2 and only 0 means success; the messages are Chinese display strings.
 */
package app.vpn2

/** Result codes of the VPN service's calls, with the message the app shows for each. */
enum class VpnErrorCode(val code: Int, val message: String) {
    NO_ERROR(0, "成功"),
    VPN_START_FAILURE(1, "VPN 启动失败"),
    TUNNEL_START_FAILURE(2, "隧道启动失败"),
}
