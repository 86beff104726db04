/*
 * Switches the VPN between global and non-global mode through the activity's VPN service and
 * replies on a Flutter method-channel result, always on the main thread. A zero return code is
 * replied as success. Any other code is thrown as a CodedException carrying its VpnErrorCode
 * message. Separate catch branches handle coded failures, the service process dying mid-call, and
 * any other exception.
 */
package app.vpn

import android.os.DeadObjectException
import android.util.Log
import app.vpn2.VpnErrorCode
import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

internal class VpnModeSwitcher(
    private val arguments: Map<*, *>,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        // A missing or non-Boolean "global" argument falls back to false, so the request asks for
        // non-global mode.
        val global = arguments["global"] as? Boolean ?: false
        try {
            // 模式切换走 AIDL
            val code = activity.requireVpnService().setMode(global)
            val entry = VpnErrorCode.entries.firstOrNull { it.code == code }
            // A non-zero code with no matching VpnErrorCode entry still fails, with the generic
            // unknown-error message.
            val msg = entry?.message ?: "未知错误"

            when (code) {
                0 -> withContext(Dispatchers.Main) { (ReplyIntDefaultSuspend(result, null) as suspend CoroutineScope.() -> Unit)(this) }

                else -> throw CodedException(code, msg)
            }
        } catch (e: CodedException) {
            Log.e("MainActivity", "模式切换失败，代码: ${e.code}", e)
            withContext(Dispatchers.Main) { (ReplyBridgeErrorAltSuspend(result, e, null) as suspend CoroutineScope.() -> Unit)(this) }
        } catch (e: DeadObjectException) {
            Log.e("MainActivity", ":vpn 进程在 setMode AIDL 调用途中死亡", e)
            Sentry.captureException(e)
            withContext(Dispatchers.Main) { (ReplyVpnNotReadySuspend(activity, result, null) as suspend CoroutineScope.() -> Unit)(this) }
        } catch (e: Exception) {
            Log.e("MainActivity", "模式切换未知错误", e)
            withContext(Dispatchers.Main) { (ReplyErrorAltSuspend(result, e, null) as suspend CoroutineScope.() -> Unit)(this) }
        }
    }
}
