/*
 * Checks the activity's stored VPN config, waits for the service binding, then calls startVpn on
 * an IO thread under a timeout. Each outcome gets its own reply on the main dispatcher. A missing
 * or incomplete config returns before any binding is attempted. A nonzero result code becomes a
 * CodedException, so it reaches the same catch path as thrown errors. A DeadObjectException clears
 * the held service instead of replying with an error.
 */
package app.vpn

import android.os.Build
import android.os.DeadObjectException
import android.util.Log
import app.vpn2.VpnErrorCode
import com.torletra.skyline.MainActivity
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope

/**
 * startVpn 核心逻辑。
 * 读取 activity.vpnConfig 作为 vpnConfigJson，
 * 绑定 IVpnService 后远程调用 startVpn()。
 */
internal suspend fun startVpnCoroutine(activity: MainActivity) {
    // ---- 前置校验 ----
    val vpnConfigJson = activity.vpnConfig
    if (vpnConfigJson.isNullOrEmpty()) {
        Sentry.addBreadcrumb("startVpnAsync: vpnConfigJson is null/empty")
        withContext(Dispatchers.Main) {
            (ReplyStartVpnEmptyConfigCoroutine(activity, null) as suspend CoroutineScope.() -> Unit)(this)
        }
        return
    }

    // JSONObject throws JSONException on malformed text, and this parse sits before the try, so
    // that exception goes to the caller rather than the catch blocks below.
    val config = JSONObject(vpnConfigJson)
    val tunId = config.optString("tunId", "")
    val serverHost = config.optString("host", "")
    val uuid = config.optString("uuid", "")
    val method = config.optString("method", "")
    // optString and optInt fall back to the given default when a key is absent, so a missing port
    // becomes 0.
    val serverPort = config.optInt("port", 0)

    // All five fields are required. For example, a port of 0 or a missing uuid both take this
    // branch, and the breadcrumb records only the id, host and port.
    if (tunId.isEmpty() || serverHost.isEmpty() || uuid.isEmpty() || method.isEmpty() || serverPort <= 0) {
        Sentry.addBreadcrumb("startVpnAsync: invalid params id=$tunId host=$serverHost port=$serverPort")
        withContext(Dispatchers.Main) {
            (ReplyStartVpnInvalidParamsCoroutine(activity, null) as suspend CoroutineScope.() -> Unit)(this)
        }
        return
    }

    // ---- 核心业务：绑定 → 调用 ----
    try {
        Sentry.addBreadcrumb("startVpnAsync: awaiting service bind")
        // Suspends until the service connection is available.
        val service = activity.awaitVpnService()

        Sentry.addBreadcrumb("startVpnAsync: service bound, calling startVpn via AIDL")
        // The raw config string is sent, not the parsed fields. The limit is 30,000 ms. The blocking
        // call runs outside the timeout's scope, so a call that never returns still times out.
        val errorCode = withTimeoutOrNull(30_000) {
            CoroutineScope(Dispatchers.IO).async { service.startVpn(vpnConfigJson) }.await()
        }

        // withTimeoutOrNull yields null when the limit expires, and that case is reported as a
        // timeout that includes the device manufacturer and model.
        if (errorCode == null) {
            // 30 秒超时
            val errorMsg = "VPN启动超时(30s)，设备=${Build.MANUFACTURER}/${Build.MODEL}"
            Log.e("MainActivity", errorMsg)
            Sentry.captureMessage(errorMsg, SentryLevel.ERROR)
            withContext(Dispatchers.Main) {
                (ReplyStartVpnTimeoutCoroutine(activity, null) as suspend CoroutineScope.() -> Unit)(this)
            }
            return
        }

        // 按错误码查找对应的错误说明
        val errorCodeEntry = VpnErrorCode.entries.firstOrNull { it.code == errorCode }
        // A code with no matching VpnErrorCode entry still gets a name, the fallback text, and is
        // still treated as a failure if it is nonzero.
        val errorName = errorCodeEntry?.message ?: "未知错误"
        // 0 表示启动成功
        if (errorCode != 0) {
            Sentry.addBreadcrumb("startVpnAsync: startVpn returned error $errorCode: $errorName")
            // Thrown inside the try so the CodedException handler below logs it and sends the
            // coded error reply.
            throw CodedException(errorCode, errorName)
        }

        Sentry.addBreadcrumb("startVpnAsync: VPN started successfully")
        // The active flag is set only after a result of 0.
        activity.lastKnownVpnActive = true
        withContext(Dispatchers.Main) {
            (ReplyStartVpnSuccessCoroutine(activity, null) as suspend CoroutineScope.() -> Unit)(this)
        }

    } catch (e: CodedException) {
        Log.e("MainActivity", "VPN启动失败，代码: ${e.code}", e)
        Sentry.captureException(e)
        withContext(Dispatchers.Main) {
            (ReplyStartVpnErrorCoroutine(activity, e, null) as suspend CoroutineScope.() -> Unit)(this)
        }
    } catch (e: DeadObjectException) {
        // DeadObjectException means the remote process died during the call, so the held service
        // reference is cleared rather than an error reply being sent.
        Log.e("MainActivity", ":vpn 进程在 startVpn AIDL 调用途中死亡", e)
        Sentry.captureException(e)
        withContext(Dispatchers.Main) {
            (ClearVpnServiceCoroutine(activity, null) as suspend CoroutineScope.() -> Unit)(this)
        }
    } catch (e: Exception) {
        // Catches every other exception from binding or the remote call and replies with a generic
        // error.
        Log.e("MainActivity", "未知错误", e)
        Sentry.captureException(e)
        withContext(Dispatchers.Main) {
            (ReplyErrorCoroutine(activity, e, null) as suspend CoroutineScope.() -> Unit)(this)
        }
    }
}
