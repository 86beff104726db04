/*
 * Hosts the Flutter UI and connects it to the native VPN service. configureFlutterEngine creates
 * the method channel and registers two broadcast receivers that pass native-error and VPN-status
 * intents to Dart. The activity binds SystemVpnService in onCreate and again from onStart or after
 * a failed check. Rebinds are rate-limited by lastBindAttemptTime, and the bound, connectionActive
 * and vpnService flags are reset together. awaitVpnService waits on the serviceConnected deferred
 * with a timeout. Lost-service reports are queued through PendingNativeErrors and are drained to
 * Dart only while both forwardNativeErrors and engineAttached are set.
 */
package com.torletra.skyline

import aidl.ISystemVpnService
import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.connection.BridgeBroadcastReceiver
import app.vpn.ActivityFlagSupplier
import app.vpn.CodedException
import app.vpn.DialogClickListener
import app.vpn.DismissDialogListener
import app.vpn.DrainNativeErrorsTask
import app.vpn.PendingNativeErrors
import app.vpn.SingleReplyResult
import app.vpn.VpnChannelHandler
import app.vpn.VpnServiceConnection
import com.torletra.vpn.SystemVpnService
import com.slpro.www.R
import androidx.activity.result.contract.ActivityResultContracts
import app.vpn.mapLoaderCoroutine
import app.vpn.startVpnCoroutine
import kotlinx.coroutines.CompletableDeferred
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import j6.ReceiverPermission

class MainActivity : FlutterFragmentActivity() {
    private val channelName = "com.torletra.skyline/vpn"
    lateinit var methodChannel: MethodChannel
    @JvmField
    @Volatile var vpnService: ISystemVpnService? = null
    @JvmField
    var bound = false
    @JvmField
    var vpnConfig: String? = null
    var nativeErrorReceiver: BridgeBroadcastReceiver? = null
    var vpnStatusReceiver: BridgeBroadcastReceiver? = null
    @JvmField
    @Volatile var engineAttached = false
    /**
     * Null means the state is unknown. recordVpnServiceLoss skips a report only when this is
     * exactly false.
     */
    @Volatile var lastKnownVpnActive: Boolean? = null
    @JvmField
    @Volatile var forwardNativeErrors = false

    @JvmField
    @Volatile var pendingStartResult: SingleReplyResult? = null
    @JvmField
    @Volatile var pendingStartTime = 0L
    @JvmField
    val bindTimeoutMillis = 45000L
    @JvmField
    var bindRetries = 0

    @JvmField
    val maxBindRetries = 3

    @Volatile var connectionActive = false

    /**
     * This is in elapsedRealtime milliseconds. ensureBound compares it against
     * rebindIntervalMillis to keep foreground rebinds at least 2000 ms apart.
     */
    @Volatile var lastBindAttemptTime = 0L

    val rebindIntervalMillis = 2000L
    @JvmField
    var bindingDiedCount = 0
    @JvmField
    val maxBindingDiedRetries = 3

    @JvmField
    @Volatile var serviceConnected: CompletableDeferred<Unit> = CompletableDeferred()

    val startTimeoutMillis = 3000L

    companion object {
        @JvmField
        val bindRetryTotal = AtomicInteger(0)
        val bindDiedTotal = AtomicInteger(0)
        val checkVpnFailureCount = AtomicInteger(0)
        @JvmField
        val nativeErrorsFlushed = AtomicBoolean(false)

        // Lets the exit dialog close the activity without showing the prompt again.
        @JvmStatic
        fun finishWithoutPrompt(activity: MainActivity) {
            activity.superFinish()
        }
    }

    /**
     * The same connection object is used for every bindService and unbindService call, so an
     * unbind always matches the earlier bind.
     */
    val serviceConnection = VpnServiceConnection(this)

    /**
     * Both launchers are registered as fields during construction, which AndroidX requires to
     * happen before the activity starts.
     */
    val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        VpnChannelHandler(this, 1)::onActivityResult
    )

    @JvmField
    val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        VpnChannelHandler(this, 2)::onActivityResult
    )

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered here unless the host fragment already supplies the engine.
        val existingFragment =
            flutterFragment ?:
                supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment?

        if (existingFragment == null || !existingFragment.isFlutterEngineInjected()) {
            GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine)
        }

        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName
        )

        // Any receiver from an earlier engine configuration is removed first, so a reconfigured
        // engine does not leave two receivers delivering each broadcast.
        nativeErrorReceiver?.let { u2.AppHelpers.unregisterReceiverQuietly(this, it) }
        val nativeReceiver = BridgeBroadcastReceiver(ActivityFlagSupplier(this, 0),
            methodChannel,
            1
        )
        val nativeErrorFilter = IntentFilter("com.torletra.skyline.NATIVE_ERROR")
        val nativeErrorPermission = ReceiverPermission.name(this)
        val sdkInt = Build.VERSION.SDK_INT
        // Receivers are not exported; older releases rely on the receiver permission instead.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(nativeReceiver, nativeErrorFilter, nativeErrorPermission, null, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(nativeReceiver, nativeErrorFilter, nativeErrorPermission, null)
        }
        nativeErrorReceiver = nativeReceiver
        // Once the engine is attached, queued native errors may be forwarded through the method
        // channel.
        engineAttached = true

        vpnStatusReceiver?.let { u2.AppHelpers.unregisterReceiverQuietly(this, it) }
        val vpnStatusReceiver = BridgeBroadcastReceiver(ActivityFlagSupplier(this, 1),
            methodChannel,
            2
        )
        val vpnStatusFilter = IntentFilter("com.torletra.skyline.VPN_STATUS")
        val vpnStatusPermission = ReceiverPermission.name(this)
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnStatusReceiver, vpnStatusFilter, vpnStatusPermission, null, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(vpnStatusReceiver, vpnStatusFilter, vpnStatusPermission, null)
        }
        this.vpnStatusReceiver = vpnStatusReceiver

        // The Dart call handler is installed after both receivers hold the new channel.
        methodChannel.setMethodCallHandler(VpnChannelHandler(this, 0))
    }

    /**
     * Only the flag is cleared here. The receivers stay registered until onDestroy.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        engineAttached = false
    }

    suspend fun prepareVpn() {
        withContext(Dispatchers.IO) {
            startVpnCoroutine(this@MainActivity)
        }
    }

    suspend fun awaitVpnService(): ISystemVpnService {
        vpnService?.let { return it }

        // bindVpnService reads and writes the plain bound field, so it runs on the main thread
        // like the lifecycle callbacks that also change it.
        withContext(Dispatchers.Main) {
            bindVpnService()
        }

        // The deferred is read into a local first, so the wait targets the deferred that exists at
        // bind time even if the field is replaced later.
        val connected = serviceConnected
        withTimeout(startTimeoutMillis) {
            mapLoaderCoroutine(0, connected)
        }

        // withTimeout throws if the wait takes longer than 3000 ms; a null service after that is
        // reported as code 3009.
        return vpnService ?: throw CodedException(
            3009,
            "VPN Service 未初始化"
        )
    }

    /**
     * This non-suspending form fails at once with code 3009 instead of binding and waiting.
     */
    fun requireVpnService(): ISystemVpnService = vpnService ?: throw CodedException(
        3009,
        "VPN Service 未初始化"
    )

    fun recordVpnServiceLoss(note: String) {
        try {
            val isActive = lastKnownVpnActive
            val startInFlight = pendingStartResult != null

            // For example, with lastKnownVpnActive false and no start pending, only a log line is
            // written. With null or true, the loss is reported.
            if (isActive == false && !startInFlight) {
                Log.i("MainActivity", "VPN not active when :vpn lost, not recorded")
                return
            }

            // The counter is incremented before the check, so the sixth and later calls in the
            // process return without recording anything.
            val totalRetries = bindRetryTotal.incrementAndGet()
            if (totalRetries > 5) return

            PendingNativeErrors.appendErrorAsync(
                applicationContext,
                "E3003",
                note,
                "warning",
                mapOf(
                    "bind_retry_count" to bindRetries.toString(),
                    "max_bind_retries" to maxBindRetries.toString(),
                    "binding_died_count" to bindingDiedCount.toString(),
                    "max_binding_died_retries" to maxBindingDiedRetries.toString(),
                    "start_in_flight" to startInFlight.toString(),
                    "last_known_vpn_active" to (isActive?.toString() ?: "unknown"),
                    "activity_finishing" to isFinishing.toString()
                ),
                "main"
            )
        } catch (t: Throwable) {
            Log.w("MainActivity", "recordVpnServiceLoss failed: ${t.javaClass.simpleName}")
        } finally {
            // This runs after the early returns and after a failure as well, so any errors already
            // queued still get a chance to reach Dart.
            forwardPendingNativeErrorsIfReady()
        }
    }

    fun bindVpnService() {
        if (!bound) {
            val intent = Intent(this, SystemVpnService::class.java)
            lastBindAttemptTime = SystemClock.elapsedRealtime()
            // BIND_AUTO_CREATE starts the service if it is not running. Whether the bind succeeded
            // is stored in bound.
            val ok = bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE or
                    Context.BIND_IMPORTANT
            )
            bound = ok
            if (ok) {
                connectionActive = true
            } else {
                try {
                    // A failed bind is still followed by unbindService to remove any registration
                    // it left. The exception for a connection that was never registered is only
                    // logged.
                    unbindService(serviceConnection)
                } catch (t: RuntimeException) {
                    Log.w(
                        "MainActivity",
                        "bindVpnService: cleanup unbind after bind==false ignored (${t.javaClass.simpleName})"
                    )
                }
                connectionActive = false
            }
            Log.i("MainActivity", "Binding VPN Service: $bound")
        }
    }

    /**
     * Clearing the field before calling reply makes sure each pending start result is answered at
     * most once.
     */
    fun replyStartVpn(reply: (SingleReplyResult) -> Unit) {
        val startResult = pendingStartResult
        pendingStartResult = null
        pendingStartTime = 0L
        if (startResult == null) {
            Log.w(
                "MainActivity",
                "replyStartVpn: no pending result (already replied or activity recreated)"
            )
            return
        }
        reply(startResult)
    }

    fun onCheckVpnFailed() {
        // A failed check usually means the service is gone, so a rebind is tried.
        ensureBound()
    }

    override fun onStart() {
        super.onStart()

        ensureBound()
    }

    /**
     * Rebinds only when there is no service, the activity is alive, and the throttle has passed.
     * For example, with the last attempt at 10000 ms, a call at 11500 ms is skipped (1500 < 2000)
     * and a call at 12000 ms goes ahead.
     */
    fun ensureBound() {
        if (vpnService == null &&
            !isFinishing && !isDestroyed &&
            SystemClock.elapsedRealtime() - lastBindAttemptTime >= rebindIntervalMillis
        ) {
            // A counter that has reached its limit is reset, so a foreground rebind starts a fresh
            // round of retries.
            if (bindRetries >= maxBindRetries) bindRetries = 0
            if (bindingDiedCount >= maxBindingDiedRetries) bindingDiedCount = 0
            Log.i("MainActivity", "ensureBound: service is null on foreground, forcing rebind")
            rebindVpnService()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission request runs on every create, including recreation after a configuration
        // change.
        storagePermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))

        bindVpnService()
    }

    fun forwardPendingNativeErrorsIfReady() {
        // Both the forwarding switch and an attached engine are required, because the drain task
        // delivers to Dart.
        if (!forwardNativeErrors || !engineAttached) return

        try {
            val appContext = applicationContext
            val mainHandler = Handler(Looper.getMainLooper())
            val drainTask = DrainNativeErrorsTask(appContext, mainHandler, this)
            // The pending errors are drained on the shared I/O executor.
            try {
                // The shared executor's value is cast to ExecutorService. A failure in the cast or
                // in execute is only logged and is not retried.
                val executor: ExecutorService = PendingNativeErrors.executor.value as ExecutorService
                executor.execute { drainTask.invoke() }
            } catch (t: Throwable) {
                Log.w("PendingNativeErrors", "runOnIoThread failed: ${t.javaClass.simpleName}")
            }
        } catch (t: Throwable) {
            Log.w(
                "MainActivity",
                "forwardPendingNativeErrorsIfReady failed: ${t.javaClass.simpleName}"
            )
        }
    }

    fun rebindVpnService() {
        if (vpnService != null) return
        if (isFinishing || isDestroyed) return

        // Any half-open or dead connection is released first, so the new bind does not stack on
        // the old one.
        if (bound || connectionActive) {
            try {
                unbindService(serviceConnection)
                Log.i("MainActivity", "rebindVpnService: unbound stale/dead connection")
            } catch (t: RuntimeException) {
                Log.w(
                    "MainActivity",
                    "rebindVpnService: unbind ignored (${t.javaClass.simpleName})"
                )
            }
        }
        // The state is reset before binding because bindVpnService does nothing while bound is
        // true.
        bound = false
        connectionActive = false
        vpnService = null
        bindVpnService()
    }

    override fun onDestroy() {
        super.onDestroy()

        nativeErrorReceiver?.let {
            try {
                // This receiver is unregistered directly, with its own log tag. The status
                // receiver uses the quiet helper.
                unregisterReceiver(it)
            } catch (t: Throwable) {
                Log.w(
                    "NativeErrorBridge",
                    "unregisterReceiver failed: ${t.message}"
                )
            }
        }
        nativeErrorReceiver = null
        vpnStatusReceiver?.let { u2.AppHelpers.unregisterReceiverQuietly(this, it) }
        vpnStatusReceiver = null
        engineAttached = false
        // Unbinding is tried only when a bind was recorded. An IllegalArgumentException from an
        // already-released connection is logged, and the state is cleared either way.
        if (bound || connectionActive) {
            try {
                unbindService(serviceConnection)
                Log.i("MainActivity", "Unbinding VPN Service.")
            } catch (e: IllegalArgumentException) {
                Log.e("MainActivity", "Service not bound or already unbound.", e)
            }
            bound = false
            connectionActive = false
            vpnService = null
        }

    }

    /**
     * Calling finish only shows the exit dialog. The activity actually closes through superFinish,
     * which finishWithoutPrompt calls.
     */
    override fun finish() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.exit_title))
            .setMessage(getString(R.string.exit_message))
            .setPositiveButton(getString(R.string.exit), DialogClickListener(this, 0))
            .setNegativeButton(getString(R.string.cancel), DismissDialogListener(0))
            .setNeutralButton(getString(R.string.hide), DialogClickListener(this, 1)
            )
            .create()
            .show()
    }

    private fun superFinish() {
        super.finish()
    }
}
