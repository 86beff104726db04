/*
 * Reads the VPN core's status string from the activity's VPN service and hands it to the Flutter
 * method-channel result on the main thread. A null status or a failed read is logged and replied
 * as an empty string instead of an error.
 */
package app.vpn

import android.util.Log
import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

internal class CoreStatusReader(
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        val status =
            try {
                activity.requireVpnService().getStatus().orEmpty()
            } catch (error: Exception) {
                Log.w("MainActivity", "coreStatus 读取失败: ${error.javaClass.simpleName}")
                ""
            }
        withContext(Dispatchers.Main) { (ReplyValueSuspend(result, status, null) as suspend CoroutineScope.() -> Unit)(this) }
    }
}
