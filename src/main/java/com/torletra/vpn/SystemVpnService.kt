/*
 * Runs the VPN as an Android foreground service that owns one lazily created SkylineTunnel and
 * records the active node in currentNode. Bound clients get the SystemVpnStub binder, and the
 * system reaches the service through onRevoke, setUnderlyingNetworks and onTrimMemory; these paths
 * end either in the tunnel core or in teardown. currentNode serves as the "tunnel running" flag:
 * status broadcasts and hot node switches are refused while it is null. teardown clears it
 * together with the notification builder, wake lock, expiry timer and network callback. The
 * mutating entry points are @Synchronized on the service, so teardown, switches, revocation and
 * network changes never interleave.
 */
package com.torletra.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import app.vpn2.util.reportExit
import app.vpn.ChainedUncaughtExceptionHandler
import app.vpn.PendingNativeErrors
import app.vpn2.ConnectionState
import app.vpn2.NetworkConnectivityMonitor
import app.vpn2.VpnErrorCode
import app.vpn2.SkylineTunnel
import app.vpn2.SystemVpnStub
import app.vpn2.membershipExpiryTask
import e6.SharedSuspendLambda
import app.vpn2.TunnelConfig
import com.torletra.skyline.core.SkylineCore
import kotlinx.coroutines.*
import java.util.logging.Level
import java.util.logging.Logger

class SystemVpnService : VpnService() {
    /**
     * Holds the coroutine that creates the tunnel object off the main thread in onCreate; only
     * onDestroy cancels it.
     */
    private var startupJob: Job? = null
    /**
     * Kotlin's default lazy is synchronized, so the startup coroutine and a main-thread getCore
     * call racing on first access still share one SkylineTunnel.
     */
    private val core: Lazy<SkylineTunnel> = lazy { SkylineTunnel(this) }
    /**
     * Lazy keeps a single monitor instance, so the object passed to unregisterNetworkCallback is
     * the same one that was registered.
     */
    private val networkCallbackLazy: Lazy<NetworkConnectivityMonitor> = lazy { NetworkConnectivityMonitor(this) }
    private val binder: SystemVpnStub = SystemVpnStub(this)
    /**
     * Null means no tunnel. broadcastStatus, both switch methods and onRevoke's exit report check
     * it, and teardown resets it.
     */
    var currentNode: TunnelConfig? = null
    /**
     * Shared between startForegroundWithNotification, which fills it, and
     * updateForegroundNotification, which edits it; null from teardown until the next start.
     */
    var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Acquired at most once per session in startForegroundWithNotification and released in
     * teardown.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private val mainScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Built on a plain Job rather than a SupervisorJob, so an uncaught failure in one launched
     * coroutine cancels the whole scope, including the expiry timer and the periodic task.
     */
    val ioScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * At most one pending expiry timer; scheduleExpiry replaces it and teardown cancels it.
     */
    private var expiryJob: Job? = null

    companion object {
        val logger: Logger = Logger.getLogger(SystemVpnService::class.java.name)

        // 根据连接状态更新持久化通知的正文
        fun updateForegroundNotification(service: SystemVpnService, state: ConnectionState) {
            // Any exception is only logged, so state callbacks cannot fail because of a
            // notification problem.
            try {
                if (service.notificationBuilder == null) {
                    return // 通知 Builder 未初始化，直接返回
                }
                
                // 根据状态设置通知文本
                val stateText = when (state) {
                    // The text is read from the default network's transports at call time. Wi-Fi
                    // is tested first, so a network with both Wi-Fi and cellular transports reads
                    // as Wi-Fi. A null network gives null capabilities and falls to the plain
                    // connected text.
                    ConnectionState.CONNECTED -> {
                        // 检测网络类型
                        val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val network = connectivityManager.activeNetwork
                        val capabilities = connectivityManager.getNetworkCapabilities(network)
                        when {
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "连接至 Wi-Fi 网络"
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "连接至移动数据网络"
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "已连接有线网络"
                            else -> "已连接"
                        }
                    }
                    // Every other state, DISCONNECTED included, gets the generic unknown-state
                    // text.
                    ConnectionState.RECONNECTING -> "正在重新连接 VPN..."
                    else -> "VPN 状态未知"
                }
                
                // 更新通知内容并刷新通知栏
                val notif = service.notificationBuilder!!
                    .setContentText(stateText)
                    .build()
                val notificationManager = service.getSystemService(NotificationManager::class.java)
                // ID 1 is the ID passed to startForeground, so this replaces the foreground
                // notification instead of posting a second one.
                notificationManager.notify(1, notif)
            } catch (e: Exception) {
                logger.log(Level.WARNING, "更新持久化通知失败", e)
            }
        }

        /**
         * Writes one info log line. onBind calls it when the bind intent carries an
         * errorReportingApiKey extra.
         */
        fun reportInitError(errorApiKey: String) {
            try {
                logger.info("初始化错误报告")
            } catch (e: Exception) {
                logger.log(Level.SEVERE, "初始化错误报告失败", e)
            }
        }
    }

    // 获取 VPN 服务的核心实例
    fun getCore(): SkylineTunnel {
        // The first call constructs SkylineTunnel(this); onCreate's startup coroutine normally
        // triggers it early.
        return this.core.value
    }

    // 按名称获取字符串资源，失败时返回空串
    fun getStringResource(name: String): String {
        return try {
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException, which the catch turns into an empty string.
            val resourceId = resources.getIdentifier(name, "string", packageName)
            getString(resourceId)
        } catch (e: Exception) {
            logger.warning("无法获取字符串资源: $name")
            ""
        }
    }

    // 分段打印内核状态到 logcat
    fun logCoreStatus(phase: String) {
        try {
            // 确保核心实例已创建
            getCore()
            val status: String = try {
                // A null status from the core is treated like a failed read and becomes the empty
                // string.
                SkylineCore.status() ?: ""
            } catch (t: Throwable) {
                SkylineTunnel.logger.log(Level.WARNING, "读取内核状态失败", t)
                ""
            }
            
            if (status.isEmpty()) {
                Log.i("SkylineStatus", "[$phase] status 为空（读取失败或内核未加载）")
                return
            }
            
            val chunkSize = 3000
            // Logcat truncates long entries, so the status is split. For example, a
            // 7,500-character status prints as parts 1/3 and 2/3 of 3,000 characters and part 3/3
            // of 1,500.
            val parts = status.chunked(chunkSize)
            parts.forEachIndexed { idx, chunk ->
                val partNo = idx + 1
                val total = parts.size
                // 用 Log.i 直接打印（android.util.Log）
                Log.i("SkylineStatus", "[$phase $partNo/$total] $chunk")
            }
        } catch (t: Throwable) {
            logger.log(Level.WARNING, "打印内核 status 失败", t)
        }
    }

    // 广播 VPN 连接状态变化
    fun broadcastStatus(state: ConnectionState) {
        // onRevoke calls this before teardown so that DISCONNECTED still goes out while
        // currentNode is set; afterwards nothing is sent.
        if (this.currentNode == null) {
            logger.warning("隧道已断开，不发送 VPN 连接状态广播")
            return
        }
        // The package name is added as a category so that only receivers filtering on this app
        // match. The extras carry the state's status and the current node id.
        val intent = Intent("onStatusChange").apply {
            addCategory(this@SystemVpnService.packageName)
            putExtra("payload", state.status)
            putExtra("tunnelId", this@SystemVpnService.currentNode?.id)
        }
        this.sendBroadcast(intent)
    }

    // 热切换节点（nodeId 固定为 0，清空 IPv6 配置）
    @Synchronized
    fun switchNodeBasic(host: String, port: Int, method: String, password: String): VpnErrorCode {
        // 检查连接状态
        if (this.currentNode == null) {
            // Both switch methods share these guards. They also share the service monitor with
            // teardown, so currentNode cannot be cleared partway through a switch.
            logger.warning("switchNode 失败：VPN 未运行")
            return VpnErrorCode.VPN_START_FAILURE
        }
        // TUN 已关闭说明隧道正在拆除，不再热切换
        if (!getCore().isTunEstablished()) {
            logger.warning("switchNode 失败：TUN 已关闭（隧道正在拆除）")
            return VpnErrorCode.VPN_START_FAILURE
        }
        try {
            // currentNode is rewritten only after the core accepts the node. A throw here leaves
            // the previous configuration recorded.
            getCore().applyNodeWithId(host, port, method, password, 0L)
            // 更新当前隧道配置
            this.currentNode = this.currentNode?.copy(
                host = host,
                port = port,
                password = password,
                method = method,
                nodeId = 0L,
                ipv6 = "",
                nodeDomain = "",
            )
            logger.info("节点已热切换: $host:$port（nodeId=0）")
            logCoreStatus("switchNode")
            return VpnErrorCode.NO_ERROR
        } catch (e: Exception) {
            logger.log(Level.SEVERE, "热切换节点失败", e)
            // An exception without a message reports its simple class name instead, for example
            // "IOException".
            val errMsg = e.message ?: e.javaClass.simpleName
            val fatalMessage = "热切换节点失败: $errMsg"
            // Reported under code E3007 with severity "error"; node_id is always "0" on this path.
            ErrorReporter.report(
                this,
                "E3007",
                fatalMessage,
                "error",
                mapOf(
                    "server" to host,
                    "port" to port.toString(),
                    "exception" to (e.javaClass.name),
                    "node_id" to 0L.toString(),
                ),
            )
            // TUNNEL_START_FAILURE marks a core failure, unlike the VPN_START_FAILURE returned by
            // the guards above.
            return VpnErrorCode.TUNNEL_START_FAILURE
        }
    }

    // 热切换节点（传入 nodeId、可选 IPv6 等参数）
    @Synchronized
    fun switchNodeWithOptions(host: String, method: String, password: String, port: Int, ipv6: String, nodeDomain: String, nodeId: Long, deviceId: String): VpnErrorCode {
        // 检查连接状态
        if (this.currentNode == null) {
            logger.warning("switchNode 失败：VPN 未运行")
            return VpnErrorCode.VPN_START_FAILURE
        }
        // TUN 已关闭说明隧道正在拆除，不再热切换
        if (!getCore().isTunEstablished()) {
            logger.warning("switchNode 失败：TUN 已关闭（隧道正在拆除）")
            return VpnErrorCode.VPN_START_FAILURE
        }
        try {
            // The argument order differs from applyNodeWithId: method and password come before
            // port.
            getCore().setNodeAddresses(host, method, password, port, ipv6, nodeDomain, nodeId, deviceId)
            // 更新当前隧道配置；deviceId 为空时沿用原值
            this.currentNode?.let { node ->
                this.currentNode = node.copy(
                    host = host,
                    port = port,
                    password = password,
                    method = method,
                    nodeId = nodeId,
                    ipv6 = ipv6,
                    nodeDomain = nodeDomain,
                    deviceId = if (deviceId.isEmpty()) this.currentNode?.deviceId ?: "" else deviceId,
                )
            }
            val ipv6Status = if (ipv6.isNotEmpty()) "带 IPv6" else "只有 IPv4"
            logger.info("节点已热切换: $host:$port（nodeId=$nodeId，$ipv6Status）")
            logCoreStatus("switchNode")
            return VpnErrorCode.NO_ERROR
        } catch (e: Exception) {
            logger.log(Level.SEVERE, "热切换节点失败", e)
            val errMsg = e.message ?: e.javaClass.simpleName
            val fatalMessage = "热切换节点失败: $errMsg"
            ErrorReporter.report(
                this,
                "E3007",
                fatalMessage,
                "error",
                mapOf(
                    "server" to host,
                    "port" to port.toString(),
                    "exception" to (e.javaClass.name),
                    "node_id" to nodeId.toString(),
                    "ipv6_given" to ipv6.isNotEmpty().toString(),
                ),
            )
            return VpnErrorCode.TUNNEL_START_FAILURE
        }
    }

    // 构建前台服务通知，点击时打开包内的 MainActivity
    @Throws(ClassNotFoundException::class)
    fun buildForegroundNotification(tunnelConfig: TunnelConfig): NotificationCompat.Builder {
        // The launch activity is resolved by reflection from the package name, for example
        // com.example.app gives com.example.app.MainActivity. A missing class is rethrown, and
        // startForegroundWithNotification catches it as an Exception.
        var mainActivityClass: Class<*>
        try {
            val activityClassName = "$packageName.MainActivity"
            mainActivityClass = Class.forName(activityClassName)
        } catch (e: ClassNotFoundException) {
            logger.warning("无法找到包内的 MainActivity 类")
            throw e
        }
        
        val contentIntent = Intent(this, mainActivityClass)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes a single PendingIntent
        // across rebuilds. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, contentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val mNotificationManager = this.getSystemService(NotificationManager::class.java)
        val channelId = "com.torletra.skyline"
        // The channel is created only when absent, so later starts leave any user changes to it
        // untouched. Low importance means it makes no sound.
        if (mNotificationManager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(
                channelId, channelId,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                this.description = "VPN 连接状态"
            }
            mNotificationManager.createNotificationChannel(channel)
        }
        val notificationBuilder = NotificationCompat.Builder(this, channelId).apply {
            // getIdentifier yields 0 when no drawable named small_icon exists.
            val resId: Int = resources.getIdentifier(
                /* name = */ "small_icon",
                /* defType = */ "drawable",
                /* defPackage = */ packageName
            )
            setSmallIcon(resId)
            // 名称为空时用服务器地址作为标题
            setContentTitle(try {
                val serverName = tunnelConfig.name
                if (serverName.isBlank()) {
                    tunnelConfig.host
                } else {
                    serverName
                }
            } catch (e: Exception) {
                logger.severe("无法获取服务器配置的名称属性。")
                getStringResource("server_default_name_skyline")
            })
            // This connecting text is overwritten right away by startForegroundWithNotification
            // with the connected text.
            setContentText(getStringResource("connecting_server_state"))
            setColor(0x00BFA5)
            // Secret visibility hides the notification on a secure lock screen.
            setVisibility(NotificationCompat.VISIBILITY_SECRET)
            setContentIntent(pendingIntent)
            setOngoing(true)
            // Later content updates from updateForegroundNotification then change the text
            // silently, without re-alerting.
            setOnlyAlertOnce(true)
            setColorized(true)
        }
        return notificationBuilder
    }

    // 设置到期计时，到期后停止 VPN；非正数表示不启用
    fun scheduleExpiry(timeoutSeconds: Int) {
        // Cancelling first means each call replaces the previous timer. For example,
        // scheduleExpiry(3600) followed by scheduleExpiry(0) leaves no timer.
        this.expiryJob?.cancel(null)
        this.expiryJob = null
        if (timeoutSeconds <= 0) {
            logger.info("到期计时未启用（timeout_seconds=$timeoutSeconds）")
            return
        }
        logger.info("到期计时已设置：${timeoutSeconds}s 后停止 VPN")
        // Runs on ioScope, so teardown, onDestroy or a failing sibling coroutine stops it.
        this.expiryJob = this.ioScope.launch {
            membershipExpiryTask(timeoutSeconds, this@SystemVpnService)
        }
    }

    // 以前台服务显示持久化通知，并持有 WakeLock
    fun startForegroundWithNotification(tunnelConfig: TunnelConfig) {
        try {
            // 1) 先确保构建好通知对象到字段里
            if (notificationBuilder == null) {
                // Built once per session; teardown nulls it so the next session's title comes from
                // the new config.
                notificationBuilder = buildForegroundNotification(tunnelConfig)
            }

            // 2) 再更新正文为"已连接"
            notificationBuilder!!.setContentText(getStringResource("connected_server_state"))

            // 3) 再启动前台
            startForeground(1, notificationBuilder!!.build())

            // 4) 获取 WakeLock，防止屏幕关闭后 CPU 进入深度休眠
            if (wakeLock == null) {
                // A partial wake lock keeps the CPU running with the screen off. acquire has no
                // timeout, so the lock is held until teardown releases it. The null check prevents
                // a second acquire on repeated calls.
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skyline:vpn-wakelock")
                wakeLock?.acquire()
                logger.info("已获取 WakeLock，防止锁屏后 CPU 休眠")
            }

        } catch (e: Exception) {
            logger.log(Level.WARNING, "无法显示持久化通知", e)
            // The first argument combines the exception class into a key, for example
            // "startForeground:java.lang.SecurityException", alongside code E3001.
            ErrorReporter.reportOnce(
                this,
                "startForeground:" + e.javaClass.name,
                "E3001",
                "startForeground failed: " + e.javaClass.simpleName,
                mapOf(
                    "where" to ("startForegroundWithNotification"),
                    "exception" to (e.javaClass.name),
                    "sdk" to (Build.VERSION.SDK_INT.toString()),
                ),
            )
        }
    }

    // 注册网络变化回调
    fun registerNetworkCallback() {
        val connectivityManager = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Multiple transport types in one request match a network with any of them, so Wi-Fi,
        // cellular or Ethernet networks with internet capability all qualify.
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        connectivityManager.registerNetworkCallback(builder.build(), 
            this.networkCallbackLazy.value)
    }


    // 注销网络变化回调
    fun unregisterNetworkCallback() {
        val connectivityManager = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // teardown calls this on every pass, including when no callback was registered. The
            // platform then throws IllegalArgumentException, which only gets logged here.
            connectivityManager.unregisterNetworkCallback(this.networkCallbackLazy.value)
        } catch (e: Exception) {
            logger.log(Level.WARNING, "无法注销网络回调", e)
        }
    }

    // VPN 会话清理与资源释放
    @Synchronized
    fun teardown() {
        // The final status is logged only when a tunnel was recorded, so a repeated teardown skips
        // it.
        if (currentNode != null) {
            logCoreStatus("teardown")
        }
        this.expiryJob?.cancel(null)
        this.expiryJob = null
        
        // 停止核心服务
        this.getCore().stopCore()
        
        try {
            this.getCore().tearDownVpn()
        } catch (e: Exception) {
            logger.log(Level.WARNING, "停止核心隧道连接失败", e)
        }
        
        // 停止持久化前台通知
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Cleared so the next start builds a new notification from the new config. Until then
        // updateForegroundNotification returns early.
        notificationBuilder = null
        // 释放 WakeLock
        wakeLock?.let {
            // Releasing a reference-counted wake lock that is not held throws, so release is
            // called only while the lock is held.
            if (it.isHeld) {
                it.release()
                logger.info("已释放 WakeLock")
            }
        }
        wakeLock = null
        
        // 清理当前隧道
        this.currentNode = null
        // 注销网络回调
        this.unregisterNetworkCallback()
    }


    override fun onBind(intent: Intent): IBinder? {
        logger.info("绑定 VPN 服务: $intent")
        val action = intent.action
        // Binds from the system VPN framework get VpnService's own binder; any other bind gets the
        // app's stub.
        return if (action != null && action == SERVICE_INTERFACE) {
            super.onBind(intent)
        } else {
            val errorApiKey = intent.getStringExtra("errorReportingApiKey")
            if (errorApiKey != null) {
                reportInitError(errorApiKey)
            }
            this.binder
        }
    }

    override fun onCreate() {
        super.onCreate()
        logger.info("创建 VPN 服务。")
        // 进程内只安装一次崩溃记录器，串接原有的默认异常处理器
        if (PendingNativeErrors.installed.compareAndSet(false, true)) {
            runCatching {
                val ctx = applicationContext ?: this
                val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(ChainedUncaughtExceptionHandler(ctx, previousHandler))
                Log.i("PendingNativeErrors", "vpn crash recorder installed")
            }.onFailure { e ->
                Log.w("PendingNativeErrors", "install crash recorder failed: ${e.javaClass.simpleName}")
            }
        }
        // Launched on a fresh scope rather than ioScope, so only the startupJob reference can
        // cancel it.
        this.startupJob = CoroutineScope(Dispatchers.IO).launch {
            this@SystemVpnService.getCore()
        }
        // Memory and core status every 5 minutes while the service lives (e6.SharedSuspendLambda kind 11).
        ioScope.launch(block = SharedSuspendLambda(this, null, 11) as suspend CoroutineScope.() -> Unit)
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.info("销毁 VPN 服务。")
        // teardown runs before the scopes are cancelled. If the core was never created, getCore
        // creates it here and in the close call below.
        this.teardown()
        this.startupJob?.cancel()
        this.mainScope.cancel()
        this.ioScope.cancel()
        // The tunnel's own scope goes with it.
        this.getCore().close()
    }

    @Synchronized
    override fun onRevoke() {
        // Computed before teardown clears currentNode. Either a recorded node or an established
        // TUN counts as running.
        val wasRunning = currentNode != null || getCore().isTunEstablished()
        logger.info("VPN 被撤销。")

        // Must precede teardown, because broadcastStatus drops the message once currentNode is
        // null.
        broadcastStatus(ConnectionState.DISCONNECTED)

        this.teardown()

        if (wasRunning) {
            // The exit is reported with reason "revoked" only when something was actually running.
            reportExit(this, "revoked", null)
        } else {
            logger.info("撤销时隧道已不在（到期 / 用户断开 / 启动失败已拆），不推送状态")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.info("启动 VPN 服务: $intent")
        // The system may restart the service later with a null intent.
        return START_STICKY
    }

    // 系统内存不足时主动释放核心缓冲
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        logger.info("onTrimMemory level=$level")
        // Levels compare numerically: RUNNING_LOW is 10 and RUNNING_CRITICAL is 15. Higher levels
        // such as UI_HIDDEN at 20 or COMPLETE at 80 also take this first branch.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            logger.warning("系统内存严重不足，触发 Core 强制 GC")
            // Locks on the tunnel object, so the memory release is serialised with any other code
            // synchronized on it.
            synchronized(this.getCore()) {
                SkylineCore.releaseMemory()
                SkylineTunnel.logger.info("内核 releaseMemory 已触发（系统内存严重不足）。")
            }
        } else if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            logger.info("系统内存偏低，触发 Core GC")
            synchronized(this.getCore()) {
                SkylineCore.releaseMemory()
                SkylineTunnel.logger.info("内核 releaseMemory 已触发（系统内存偏低）。")
            }
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    // 设置底层网络后让核心重置网络状态
    @Synchronized
    override fun setUnderlyingNetworks(networks: Array<out Network>?): Boolean {
        // Here null ends the session and returns false without calling super.
        if (networks == null) {
            logger.warning("未设置底层网络，断开VPN连接")
            this.teardown()
            return false
        }
        // An empty array is not passed to super; the current setting stays and the method reports
        // success.
        if (networks.isEmpty()) {
            logger.warning("网络数组为空，保持当前网络设置")
            return true
        }
        // super's return value is ignored, and every path past the null check returns true.
        super.setUnderlyingNetworks(networks)
        logger.info("设置底层网络: networks size: ${networks.size}")

        val networkList = buildString {
            networks.forEachIndexed { index, network ->
                if (index > 0) append(", ")
                append(network)
            }
        }

        logger.info("设置底层网络: $networkList")

        return try {
            // Called after super so that the core re-evaluates connections, DNS and address family
            // against the new networks.
            SkylineCore.resetNetwork()
            logger.info("核心层已重置网络（连接 / UDP 会话 / DNS 缓存，重判地址族）")
            true
        } catch (e: Exception) {
            // A core that is not running is recognised by this substring in the message and
            // treated as success.
            if (e.message?.contains("服务未启动") == true) {
                logger.info("核心未运行，跳过重置网络")
                return true
            }
            logger.log(Level.WARNING, "核心层重置网络失败", e)
            val errMsg = e.message ?: e.javaClass.simpleName
            // Reported as a warning under code E3001, the same code used for startForeground
            // failures.
            ErrorReporter.report(
                this,
                "E3001",
                "setUnderlyingNetworks 核心层重置网络失败: $errMsg",
                "warning",
                mapOf(
                    "networks_size" to (networks.size.toString()),
                    "exception" to (e.javaClass.name),
                ),
            )
            true
        }
    }

}
