/*
 * Every method takes only strings, ints and a boolean and returns an int, boolean or string, so
 * each call fits in a flat Parcel with no custom types.
 */
package aidl

import android.os.IInterface

/**
 * The VPN service's binder interface, descriptor "com.torletra.ISystemVpnService": SystemVpnStub
 * serves it, ServiceProxy calls it across processes.
 */
interface ISystemVpnService : IInterface {
    fun startVpn(configJson: String): Int
    fun stopVpn(): Int
    fun connect(host: String?, port: Int, method: String?, config: String?): Int
    fun isRunning(): Boolean
    fun setMode(global: Boolean): Int
    fun getStatus(): String
    fun switchNode(json: String?): Int
    fun updateRules(): String
}
