/*
 * Three states, each with a lowercase wire text that differs from the constant's name.
 */
package app.vpn2

/** Connection states the VPN service broadcasts; [status] is the text sent. */
enum class ConnectionState(val status: String) {
    CONNECTED("connected"),
    RECONNECTING("reconnecting"),
    DISCONNECTED("disconnected"),
}
