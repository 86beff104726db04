/*
 * Calls updateRules on the VPN service and replies on the main dispatcher with a string. That
 * string is the service's message, an empty string for null, or the exception's simple class name.
 */
package app.vpn

import android.util.Log
import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

/**
 * `updateRules` 通道协程主体（在 IO 上执行 AIDL）。
 */
internal suspend fun updateRulesJob(activity: MainActivity, result: MethodChannel.Result) {
    val msg =
        try {
            activity.requireVpnService().updateRules() ?: ""
        } catch (e: Exception) {
            Log.w("MainActivity", "updateRules 调用失败: ${e.javaClass.simpleName}")
            // A failure comes back as an ordinary string result, not as a channel error.
            e.javaClass.simpleName
        }
    withContext(Dispatchers.Main) {
        (ReplyStringSuspend(result, msg, null) as suspend CoroutineScope.() -> Unit)(this)
    }
}
