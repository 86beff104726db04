/*
 * A best-effort status push: the broadcast is limited to this app's package and a receiver
 * permission, and any failure is logged by class name only, never thrown to the caller.
 */
package app.vpn2.util

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Tells the main process why the tunnel is down: the VPN_STATUS broadcast with state
 * "disconnected", [exitCode] as its reason and [reason] as its detail.
 */
fun reportExit(context: Context, exitCode: String, reason: String?) {
    try {
        val intent = Intent("com.torletra.skyline.VPN_STATUS").apply {
            setPackage(context.packageName)
            putExtra("state", "disconnected")
            putExtra("reason", exitCode)
            // reason may be null, and then the detail extra is null as well.
            putExtra("detail", reason)
        }
        context.sendBroadcast(intent, j6.ReceiverPermission.name(context))
    } catch (t: Throwable) {
        Log.w("VpnStatusBridge", "push failed: ${t.javaClass.simpleName}")
    }
}
