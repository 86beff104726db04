/*
 * Receives IPC transactions for the tunnel service, unpacks each parcel in onTransact by numeric
 * code, and forwards the call to methods that drive SystemVpnService and its core. Most methods
 * take the service object's monitor, the same lock membershipExpiryTask takes, so start, stop,
 * mode and node switches and the expiry check run one at a time. startVpn builds a TunnelConfig
 * from JSON, establishes the VPN, replaces any running node, starts the core, and only then goes
 * foreground and schedules expiry. currentNode holds the active configuration: startVpn and
 * setMode write it, and setMode and the expiry task read it.
 */
package app.vpn2

import android.app.Service
import android.content.Context
import android.net.Network
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import aidl.ISystemVpnService
import com.torletra.skyline.core.SkylineCore
import com.torletra.vpn.ErrorReporter
import com.torletra.vpn.SystemVpnService
import com.torletra.vpn.SystemVpnService.Companion.logger
import app.vpn2.util.reportExit
import io.sentry.Sentry
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetSocketAddress
import java.net.Socket
import java.util.logging.Level
import org.json.JSONObject

/**
 * 隧道服务的 Binder 桩实现，承载 IPC 请求并转发到 SystemVpnService 业务方法
 */
class SystemVpnStub(private val service: SystemVpnService) : Binder(), ISystemVpnService {

    init {
        // Registering the descriptor lets queryLocalInterface hand this object straight back to
        // callers in the same process; it must match the string that onTransact enforces and
        // reports.
        attachInterface(this, "com.torletra.ISystemVpnService")
    }

    override fun asBinder(): IBinder = this

    /**
     * 启动 VPN，解析 JSON 配置后完成隧道发起与前台服务启动
     */
    override fun startVpn(configJson: String): Int {
        // Missing keys fall back to the defaults given, so a config with no "port" yields port 0
        // and one with no "name" yields "android". The "uuid" key fills password and "config"
        // fills xrayConfig.
        val json = JSONObject(configJson)
        val parsed = TunnelConfig(
            id = json.optString("tunId", ""),
            name = json.optString("name", "android"),
            host = json.optString("host", ""),
            port = json.optInt("port", 0),
            password = json.optString("uuid", ""),
            method = json.optString("method", ""),
            xrayConfig = json.optString("config", ""),
            global = json.optBoolean("global", false),
            timeoutSeconds = json.optInt("timeout_seconds", 0),
            nodeId = json.optLong("nodeId", 0),
            ipv6 = json.optString("ipv6", ""),
            nodeDomain = json.optString("nodeDomain", ""),
            deviceId = json.optString("deviceId", ""),
        )

        // Returns inside this block leave startVpn directly and release the monitor on the way
        // out.
        return synchronized(service) {
            Sentry.addBreadcrumb("SystemVpnService.startVpn: host=${parsed.host}, global=${parsed.global}")
            // The network callback is dropped before establishing and registered again only after
            // establishVpn succeeds, so a failed establish leaves no callback registered.
            service.unregisterNetworkCallback()
            if (!service.getCore().establishVpn(parsed.global)) {
                logger.severe("建立 VPN 失败, device=${Build.MANUFACTURER}/${Build.MODEL}")
                service.teardown()
                return VpnErrorCode.VPN_START_FAILURE.code
            }

            Sentry.addBreadcrumb("SystemVpnService.startVpn: VPN established, starting network monitor")
            service.registerNetworkCallback()

            // A non-null node means a session is already active: its DISCONNECTED status is
            // broadcast, the foreground notification is removed and the old core is stopped before
            // currentNode is overwritten. A failing stopCore is only logged, so startup continues.
            if (service.currentNode != null) {
                service.broadcastStatus(ConnectionState.DISCONNECTED)
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                service.notificationBuilder = null
                try {
                    service.getCore().stopCore()
                } catch (e: Exception) {
                    logger.log(Level.SEVERE, "断开隧道连接失败", e)
                }
            }

            service.currentNode = parsed

            val connected = try {
                val am = service.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                val heapLimit = am.largeMemoryClass
                // The core gets 85% of the large heap class, truncated toward zero; for example,
                // 512 MB gives 435 MB.
                val memLimitMB = (heapLimit * 0.85).toInt()
                Sentry.addBreadcrumb("SystemVpnService.startVpn: starting Core, memLimit=${memLimitMB}MB")
                service.getCore().startCore(parsed, memLimitMB)
                Sentry.addBreadcrumb("SystemVpnService.startVpn: Core started OK")
                true
            } catch (e: Exception) {
                logger.log(Level.SEVERE, "连接隧道失败", e)
                Sentry.captureException(e)
                ErrorReporter.report(
                    service, "E3001",
                    "Core 启动失败: ${e.message ?: e.javaClass.simpleName}",
                    "error",
                    mapOf(
                        "exception" to e.javaClass.name,
                        "device" to "${Build.MANUFACTURER}/${Build.MODEL}",
                        "host" to parsed.host,
                        "stack" to e.stackTraceToString(),
                    )
                )
                // On a failed start the core is stopped on a best-effort basis, the tunnel is torn
                // down and a "core_exit" exit is reported; the false result then makes startVpn
                // return TUNNEL_START_FAILURE.
                try {
                    service.getCore().stopCore()
                } catch (e: Exception) {
                    logger.log(
                        Level.WARNING,
                        "启动失败后的清理停止失败（已按 E3008 上报），继续拆隧道",
                        e
                    )
                }
                service.teardown()
                reportExit(service, exitCode = "core_exit", reason = "start_failed:${e.javaClass.simpleName}")
                false
            }
            if (!connected) {
                return VpnErrorCode.TUNNEL_START_FAILURE.code
            }

            // Foreground promotion and expiry scheduling happen only after the core started, so a
            // failed start never shows the connected notification.
            service.startForegroundWithNotification(parsed)
            service.scheduleExpiry(parsed.timeoutSeconds)
            service.logCoreStatus("start")
            VpnErrorCode.NO_ERROR.code
        }
    }

    /**
     * 停止 VPN，由外部指令触发关闭隧道
     */
    override fun stopVpn(): Int {
        // Returns NO_ERROR in every case; teardown runs under the same lock as the expiry task.
        synchronized(service) {
            service.teardown()
        }
        return VpnErrorCode.NO_ERROR.code
    }

    /**
     * 连接指定服务器
     */
    override fun connect(host: String?, port: Int, method: String?, config: String?): Int {
        // Null arguments become empty strings before switchNodeBasic runs, and its result is
        // reduced to its numeric code.
        return synchronized(service) {
            service.switchNodeBasic(
                host ?: "",
                port,
                method ?: "",
                config ?: "",
            )
        }.code
    }

    /**
     * 查询当前隧道是否已建立
     */
    override fun isRunning(): Boolean = synchronized(service) { service.getCore().isTunEstablished() }

    /**
     * 切换 global 模式，隧道运行中时热切换内核
     */
    override fun setMode(global: Boolean): Int {
        return synchronized(service) {
            // Both a missing node and a tunnel that is not established give VPN_START_FAILURE;
            // asking for the mode already in force returns NO_ERROR without touching the core.
            val current = service.currentNode ?: run {
                logger.warning("setMode 失败：VPN 未运行")
                return VpnErrorCode.VPN_START_FAILURE.code
            }
            if (!service.getCore().isTunEstablished()) {
                logger.warning("setMode 失败：VPN 未运行")
                return VpnErrorCode.VPN_START_FAILURE.code
            }
            if (current.global == global) {
                logger.info("setMode: 模式未变化（global=$global），忽略")
                return VpnErrorCode.NO_ERROR.code
            }

            Sentry.addBreadcrumb("SystemVpnService.setMode: global ${current.global} -> $global")
            val newConfig = current.copy(global = global)
            val am = service.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // The memory limit uses the same 85% formula as startVpn.
            val memLimitMB = (am.largeMemoryClass * 0.85).toInt()
            // When switchMode fails, isTunEstablished tells the two outcomes apart: with no tunnel
            // left, the service is torn down and TUNNEL_START_FAILURE is returned; with the old
            // tunnel still up, the previous mode stays and VPN_START_FAILURE is returned.
            if (!service.getCore().switchMode(newConfig, memLimitMB)) {
                if (!service.getCore().isTunEstablished()) {
                    logger.severe("setMode: 切换失败且隧道已拆除")
                    service.teardown()
                    reportExit(service, exitCode = "core_exit", reason = "set_mode_restart_failed")
                    return VpnErrorCode.TUNNEL_START_FAILURE.code
                } else {
                    logger.warning("setMode: 新 TUN 建立失败，保持原模式 global=${current.global}")
                    return VpnErrorCode.VPN_START_FAILURE.code
                }
            }
            // currentNode changes only after a successful switch, so on either failure path it
            // still records the old mode.
            service.currentNode = newConfig
            logger.info("模式已热切换: global=$global")
            service.logCoreStatus("setMode")
            VpnErrorCode.NO_ERROR.code
        }
    }

    /**
     * 触发内核检查规则新版，返回执行结果
     */
    override fun updateRules(): String {
        // Once updateRulesUnavailable is set, the reflective call is no longer attempted. A null method
        // also yields "unsupported".
        val method: Method? = if (SkylineTunnel.updateRulesUnavailable) null else SkylineTunnel.updateRulesMethod.value as Method?
        if (method == null) {
            return "unsupported"
        }

        return try {
            // The method is invoked with a null receiver and no arguments, i.e. as a static call,
            // outside the service monitor.
            method.invoke(null)
            SkylineTunnel.logger.info("内核 updateRules 已开始检查规则新版")
            "ok"
        } catch (t: InvocationTargetException) {
            // Exceptions thrown by the invoked method arrive wrapped, so the underlying cause
            // decides the result string.
            val cause = t.targetException ?: t.cause
            if (cause is UnsatisfiedLinkError) {
                // A missing native implementation sets updateRulesUnavailable, so later calls return
                // "unsupported" without invoking.
                SkylineTunnel.updateRulesUnavailable = true
                SkylineTunnel.logger.log(Level.WARNING, "updateRules 没有原生实现，不再尝试", cause)
                "unsupported"
            } else if (cause != null && cause.message?.contains("服务未启动") == true) {
                "not_connected"
            } else {
                // The reason prefers the cause's message, then its simple class name, then the
                // wrapper's class name; a cause of type IOException with no message yields
                // "IOException".
                val reason = cause?.message ?: cause?.javaClass?.simpleName ?: t.javaClass.simpleName
                SkylineTunnel.logger.info("内核 updateRules 没有执行：$reason")
                reason
            }
        } catch (t: Throwable) {
            // Only access or argument errors set updateRulesUnavailable. Any other throwable resets it to
            // false.
            SkylineTunnel.updateRulesUnavailable =
                t is IllegalAccessException || t is IllegalArgumentException
            SkylineTunnel.logger.log(Level.WARNING, "调用 updateRules 失败", t)
            // The caller receives the throwable's simple class name, such as
            // "IllegalAccessException".
            t.javaClass.simpleName
        }
    }

    /**
     * 返回当前内核运行状态，读取失败时返回空串
     */
    override fun getStatus(): String {
        return synchronized(service) {
            try {
                // A null status from the core becomes an empty string, the same value returned
                // when reading throws.
                SkylineCore.status().orEmpty()
            } catch (t: Throwable) {
                SkylineTunnel.logger.log(Level.WARNING, "读取内核状态失败", t)
                ""
            }
        }
    }

    /**
     * 探测给定 host:port 的可达性，超时超过 10 秒视为不可达
     */
    private fun isServerReachable(host: String?, port: Int): Boolean {
        return synchronized(service) {
            // Null, empty or whitespace-only hosts and ports of zero or below are rejected without
            // opening a socket; "  " with port 443 gives false.
            if (host.isNullOrEmpty() || host.isBlank() || port <= 0) {
                false
            } else {
                try {
                    // The connect attempt runs while the service monitor is held, so other locked
                    // stub calls wait until it connects or its 10,000 ms timeout expires; the
                    // socket is closed either way.
                    Socket().use { it.connect(InetSocketAddress(host, port), 10_000) }
                    true
                } catch (e: Exception) {
                    logger.log(Level.WARNING, "服务器不可达: $host:$port", e)
                    false
                }
            }
        }
    }

    /**
     * 设置 VPN 的底层网络
     */
    private fun setUnderlyingNetworks(networks: Array<out Network>?): Boolean {
        // Unlike most stub methods, this passes straight to the service without taking the service
        // monitor.
        return service.setUnderlyingNetworks(networks)
    }

    /**
     * 按 JSON 字段热切换节点
     */
    override fun switchNode(json: String?): Int {
        return synchronized(service) {
            val node = try {
                // A null argument becomes an empty string, which JSONObject rejects, so null
                // follows the same E3007 path as malformed JSON and returns TUNNEL_START_FAILURE.
                JSONObject(json.orEmpty())
            } catch (e: Exception) {
                logger.severe("switchNodeJson 参数不是合法 JSON: ${e.javaClass.name}")
                ErrorReporter.report(
                    service, "E3007",
                    "热切换节点失败: 参数不是合法 JSON",
                    "error",
                    mapOf("exception" to e.javaClass.name)
                )
                return VpnErrorCode.TUNNEL_START_FAILURE.code
            }
            // The JSON key "server" supplies host; absent keys become empty strings or zero before
            // switchNodeWithOptions runs.
            service.switchNodeWithOptions(
                host = node.optString("server", ""),
                port = node.optInt("port", 0),
                method = node.optString("method", ""),
                password = node.optString("password", ""),
                nodeId = node.optLong("nodeId", 0),
                ipv6 = node.optString("ipv6", ""),
                nodeDomain = node.optString("nodeDomain", ""),
                deviceId = node.optString("deviceId", ""),
            )
        }.code
    }

    /**
     * IPC 分发入口，按 transact 码路由到具体方法，未知码交给 Binder 默认处理
     */
    override fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int
    ): Boolean {
        // The interface token is checked only for codes in the user call range, so system codes
        // like INTERFACE_TRANSACTION skip it.
        if (code in IBinder.FIRST_CALL_TRANSACTION..IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.torletra.ISystemVpnService")
        }
        // Each branch reads arguments in the order the caller wrote them, and for a reply it
        // writes the no-exception header before any result.
        when (code) {
            IBinder.INTERFACE_TRANSACTION -> {
                reply?.writeString("com.torletra.ISystemVpnService")
                return true
            }

            // startVpn
            1 -> {
                val configJson = data.readString()
                val result = startVpn(configJson!!)
                reply?.writeNoException()
                reply?.writeInt(result)
                return true
            }

            // stopVpn
            2 -> {
                val result = stopVpn()
                reply?.writeNoException()
                reply?.writeInt(result)
                return true
            }

            // connect
            3 -> {
                val host = data.readString()
                val port = data.readInt()
                val method = data.readString()
                val config = data.readString()
                val result = connect(host, port, method, config)
                reply?.writeNoException()
                reply?.writeInt(result)
                return true
            }

            // isRunning
            4 -> {
                val result = isRunning()
                reply?.writeNoException()
                // Booleans travel as 1 for true and 0 for false.
                reply?.writeInt(if (result) 1 else 0)
                return true
            }

            // isServerReachable
            5 -> {
                val host = data.readString()
                val port = data.readInt()
                val result = isServerReachable(host, port)
                reply?.writeNoException()
                reply?.writeInt(if (result) 1 else 0)
                return true
            }

            // setApiKey
            6 -> {
                val apiKey = data.readString()
                // Nothing beyond the exception header is written back, since setApiKey returns no
                // value.
                setApiKey(apiKey!!)
                reply?.writeNoException()
                return true
            }

            // setUnderlyingNetworks
            7 -> {
                // The array is passed through even if createTypedArray returns null.
                val networks = data.createTypedArray(Network.CREATOR)
                val result = setUnderlyingNetworks(networks)
                reply?.writeNoException()
                reply?.writeInt(if (result) 1 else 0)
                // The networks array is written back after the result, flagged as a return value.
                reply?.writeTypedArray(networks, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                return true
            }

            // setMode
            8 -> {
                // Any non-zero int is read as global mode.
                val global = data.readInt() != 0
                val result = setMode(global)
                reply?.writeNoException()
                reply?.writeInt(result)
                return true
            }

            // getStatus
            9 -> {
                val result = getStatus()
                reply?.writeNoException()
                reply?.writeString(result)
                return true
            }

            // switchNode
            10 -> {
                val nodeJson = data.readString()
                val result = switchNode(nodeJson)
                reply?.writeNoException()
                reply?.writeInt(result)
                return true
            }

            // updateRules
            11 -> {
                val result = updateRules()
                reply?.writeNoException()
                reply?.writeString(result)
                return true
            }

            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    /**
     * 将 API key 交给 SystemVpnService
     */
    private fun setApiKey(apiKey: String) {
        SystemVpnService.reportInitError(apiKey)
    }
}
