/*
 * Asks the bound VPN service whether it is running, stores the answer on the activity and replies
 * to the Flutter call with that boolean on the main dispatcher. On any exception it logs the
 * error, sends a report for no more than the first three failures counted on the shared counter,
 * runs the activity's failure hook and replies false.
 */
package app.vpn

import android.util.Log
import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.torletra.vpn.ErrorReporter
import kotlinx.coroutines.CoroutineScope

/**
 * checkVpn 核心逻辑。
 * 读取远程 IVpnService.isVpnRunning() 返回 VPN 连接状态。
 */
internal suspend fun checkVpnCoroutine(activity: MainActivity, result: MethodChannel.Result) {
    try {
        val connected = activity.requireVpnService().isRunning()
        // The cached state changes only when the query succeeds; the failure path leaves the
        // previous value in place.
        activity.lastKnownVpnActive = connected

        withContext(Dispatchers.Main) {
            (ReplyBooleanCoroutine(result, connected, null) as suspend CoroutineScope.() -> Unit)(this)
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "检查VPN状态失败", e)
        // Reporting has its own guard, so an error while reporting only logs a warning and does
        // not skip onCheckVpnFailed or the false reply.
        try {
            // 只上报前 3 次失败
            if (MainActivity.checkVpnFailureCount.incrementAndGet() <= 3) {
                val context = activity.applicationContext
                ErrorReporter.report(
                    context,
                    "E3009",
                    "checkVpn failed: ".plus(e.javaClass.simpleName),
                    "warning",
                    mapOf(
                        "exception" to e.javaClass.name,
                        "service_null" to (activity.vpnService == null).toString()
                    ),
                    "main"
                )
            }
        } catch (t: Throwable) {
            Log.w("MainActivity", "recordCheckVpnFailure failed: ".plus(t.javaClass.simpleName))
        } finally {
            activity.onCheckVpnFailed()
        }
        withContext(Dispatchers.Main) {
            (ReplyFalseSuspend(result, null) as suspend CoroutineScope.() -> Unit)(this)
        }
    }
}
