/*
 * Reads node parameters from a channel argument map, using empty strings or zero for missing or
 * mistyped values, then asks the VPN service to connect or to switch node. The integer code the
 * service returns is looked up in VpnErrorCode. Any code other than NO_ERROR is thrown as a
 * CodedException. The result is answered on the main dispatcher by a success reply or one of three
 * error replies.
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
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope

/**
 * `switchNode` 通道协程主体：解析参数后通过 AIDL 切换节点，并在主线程回复结果。
 */
internal suspend fun switchNodeJob(
    args: Map<*, *>,
    activity: MainActivity,
    result: MethodChannel.Result
) {
    val server = args["server"] as? String ?: ""
    val port = (args["port"] as? Number)?.toInt() ?: 0
    val method = args["method"] as? String ?: ""
    val password = args["password"] as? String ?: ""
    // Accepts the id as a number or as a numeric string, so " 42 " becomes 42. Any other type, or
    // text that does not parse, gives 0.
    val nodeId = when (val raw = args["nodeId"]) {
        is Number -> raw.toLong()
        is String -> raw.trim().toLongOrNull() ?: 0L
        else -> 0L
    }
    val ipv6 = (args["ipv6"] as? String)?.trim() ?: ""
    val nodeDomain = (args["nodeDomain"] as? String)?.trim() ?: ""
    val deviceId = (args["deviceId"] as? String)?.trim() ?: ""
    val hasExtendedIdentity =
        ipv6.isNotEmpty() || nodeDomain.isNotEmpty() || deviceId.isNotEmpty()
    try {
        val service = activity.requireVpnService()
        val code =
            if (nodeId <= 0L && !hasExtendedIdentity) {
            service.connect(server, port, method, password)
            } else {
                val json =
                    JSONObject()
                        .put("server", server)
                        .put("port", port)
                        .put("method", method)
                        .put("password", password)
                        .put("nodeId", nodeId)
                // Optional keys are added only when they are non-empty, so the JSON leaves them
                // out rather than carrying blank strings.
                if (ipv6.isNotEmpty()) json.put("ipv6", ipv6)
                if (nodeDomain.isNotEmpty()) json.put("nodeDomain", nodeDomain)
                if (deviceId.isNotEmpty()) json.put("deviceId", deviceId)
            service.switchNode(json.toString())
        }
        // A code with no matching entry gives null here, which selects the fallback message.
        val errCode = VpnErrorCode.entries.firstOrNull { it.code == code }
        val errMsg = errCode?.message ?: "未知错误"
        if (code != VpnErrorCode.NO_ERROR.code) {
            throw CodedException(code, errMsg)
        }
        withContext(Dispatchers.Main) { (ReplyIntSuspend(result, null) as suspend CoroutineScope.() -> Unit)(this) }
    } catch (e: CodedException) {
        Log.e("MainActivity", "节点切换失败，代码: ${e.code}", e)
        withContext(Dispatchers.Main) { (ReplyBridgeErrorSuspend(result, e, null) as suspend CoroutineScope.() -> Unit)(this) }
    } catch (e: DeadObjectException) {
        Log.e("MainActivity", ":vpn 进程在 switchNode AIDL 调用途中死亡", e)
        Sentry.captureException(e)
        withContext(Dispatchers.Main) { (ReplyVpnNotInitSuspend(activity, result, null) as suspend CoroutineScope.() -> Unit)(this) }
    } catch (e: Exception) {
        Log.e("MainActivity", "节点切换未知错误", e)
        withContext(Dispatchers.Main) { (ReplyExceptionSuspend(result, e, null) as suspend CoroutineScope.() -> Unit)(this) }
    }
}
