/*
 * Stops the VPN through the activity's bound service and answers the Flutter result on the main
 * thread. A zero code marks the VPN inactive and replies with success. A nonzero code is thrown as
 * a CodedException and replied as an error. A dead remote process counts as stopped.
 */
package app.vpn

import android.os.DeadObjectException
import android.util.Log
import app.vpn2.VpnErrorCode
import com.torletra.skyline.MainActivity
import io.flutter.plugin.common.MethodChannel
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stopVpnTask(
    activity: MainActivity,
    result: MethodChannel.Result
) {
    try {
        val service = activity.requireVpnService()
        val code = service.stopVpn()
        // Looks up the returned code among the known error codes; an unknown code gives null, so
        // the generic message is used.
        val errorCode = VpnErrorCode.entries.firstOrNull { it.code == code }
        val errorMessage = errorCode?.message ?: "未知错误"

        // 检查错误代码
        if (code == 0) {
            // 成功停止VPN
            activity.lastKnownVpnActive = false
            withContext(Dispatchers.Main) {
                (ReplyZeroCoroutine(result, null) as suspend CoroutineScope.() -> Unit)(this)
            }
        } else {
            // 抛出带有错误代码的异常
            throw CodedException(code, errorMessage)
        }
    } catch (e: CodedException) {
        Log.e("MainActivity", "VPN停止失败，代码: ${e.code}", e)
        withContext(Dispatchers.Main) {
            (ReplyErrorCodeCoroutine(result, e, null) as suspend CoroutineScope.() -> Unit)(this)
        }
    } catch (e: DeadObjectException) {
        // :vpn 进程在 stopVpn AIDL 调用途中死亡，视为 VPN 已停止
        Log.e("MainActivity", ":vpn 进程在 stopVpn AIDL 调用途中死亡（视为已停止）", e)
        // Reported to Sentry even though the stop is treated as done.
        Sentry.captureException(e)
        withContext(Dispatchers.Main) {
            (StopVpnSuspend(activity, result, null) as suspend CoroutineScope.() -> Unit)(this)
        }
    } catch (e: Exception) {
        // Listed last, so the more specific handlers above take their exceptions first.
        Log.e("MainActivity", "未知错误", e)
        withContext(Dispatchers.Main) {
            (ReplyErrorSuspend(result, e, null) as suspend CoroutineScope.() -> Unit)(this)
        }
    }
}
