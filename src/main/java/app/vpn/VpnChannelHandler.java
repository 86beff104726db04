/*
 * Handles the Flutter VPN method channel for MainActivity and also serves as an activity-result
 * callback whose meaning depends on kind: kind 1 takes storage permission results, and any other
 * kind takes the VPN consent result. Each call is wrapped in a SingleReplyResult, dispatched by
 * method name, and mostly handed to a coroutine in the activity's lifecycle scope that replies
 * later. startVpn and the consent result share activity state: pendingStartResult holds the one
 * waiting startVpn reply and pendingStartTime its elapsedRealtime stamp. Each path that answers it
 * clears both first.
 */
package app.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.LifecycleOwnerKt;

import androidx.activity.result.ActivityResultCallback;

import kotlin.collections.EmptyList;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import com.torletra.skyline.MainActivity;
import com.slpro.www.R;
import tasks.NativeErrorsDrainRunnable;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.sentry.Sentry;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class VpnChannelHandler implements MethodCallHandler, ActivityResultCallback {
    /**
     * Chooses the branch in onActivityResult; onMethodCall ignores it.
     */
    public final int kind;
    public final MainActivity activity;

    public VpnChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object value) {
        int kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            case 1:
                {
                    // Storage permission results: any denied entry opens the settings dialog
                    Map map = (Map) value;
                    Intrinsics.checkNotNullParameter(map, "permissions");
                    Collection collection = map.values();
                    // An empty result map counts as granted and skips the dialog.
                    if (collection == null || !collection.isEmpty()) {
                        Iterator iterator = collection.iterator();
                        // Scans the grant values in order and stops at the first false. For
                        // example, {read=true, write=false} passes read, stops at write and shows
                        // the dialog. Reaching the end means every entry was granted. A null value
                        // would fail the Boolean unboxing.
                        do {
                            if (!iterator.hasNext()) {
                                Log.i("MainActivity", "Storage permissions granted.");
                                return;
                            }
                        } while ((Boolean) iterator.next());
                        // Not cancelable, so the user must pick a button. The positive button uses
                        // DialogClickListener kind 2 to open this app's settings page, and the
                        // negative one uses DismissDialogListener kind 1 to dismiss.
                        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.permission_denied_title))
                                .setMessage(activity.getString(R.string.permission_denied_message))
                                .setPositiveButton(activity.getString(R.string.go_to_settings), new DialogClickListener(activity, 2))
                                .setNegativeButton(activity.getString(R.string.cancel), new DismissDialogListener(1)).setCancelable(false).show();
                        return;
                    }
                    Log.i("MainActivity", "Storage permissions granted.");
                    return;
                }
            default:
                {
                    ActivityResult result = (ActivityResult) value;
                    Intrinsics.checkNotNullParameter(result, "activityResult");
                    Sentry.addBreadcrumb("vpnPermissionLauncher: resultCode=" + result.getResultCode());
                    // RESULT_OK continues the start with step 2 of activityStepTask in the
                    // lifecycle scope. pendingStartResult is not touched in this branch.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> ActivityStepTaskKt.activityStepTask(2, activity, completion));
                    } else if (VpnService.prepare(activity) == null) {
                        Sentry.addBreadcrumb("vpnPermissionLauncher: resultCode!=OK but prepare() returns null, proceeding anyway");
                        Log.w("MainActivity",
                                "VPN permission dialog returned non-OK but prepare() says authorized, starting VPN");
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> ActivityStepTaskKt.activityStepTask(3, activity, completion));
                    } else {
                        // Only when prepare still returns an intent is the start treated as
                        // denied. The pending reply is taken, cleared and answered with E4001 plus
                        // the localized denial text. The toast shows the same text even when no
                        // reply was pending.
                        Sentry.addBreadcrumb("vpnPermissionLauncher: VPN permission truly denied");
                        SingleReplyResult pending = activity.pendingStartResult;
                        activity.pendingStartResult = null;
                        activity.pendingStartTime = 0L;
                        if (pending == null) {
                            Log.w("MainActivity",
                                    "replyStartVpn: no pending result (already replied or activity recreated)");
                        } else {
                            pending.error("E4001", activity.getString(R.string.vpn_permission_denied_message), null);
                        }
                        Toast.makeText(activity, activity.getString(R.string.vpn_permission_denied_message), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(call, "call");
        // Every branch below replies through this wrapper, so a launcher that answers twice still
        // sends only one reply to Flutter.
        SingleReplyResult reply = new SingleReplyResult(result, call.method);
        String name = call.method;
        // Dispatches on the name's hashCode and confirms with equals. A name that shares a hash
        // but not the string breaks out to notImplemented, as does any unknown name.
        switch (name.hashCode()) {
            case -1884343918:
                {
                    if (!name.equals("stopVpn")) {
                        break;
                    }
                    Object arguments = call.arguments;
                    // stopVpn only requires the arguments to be a Map; the launcher receives the
                    // activity and reply, not the map. Missing or non-map arguments get error code
                    // 1.
                    if ((arguments instanceof Map ? (Map) arguments : null) != null) {
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> StopVpnLauncherKt.stopVpnLauncher(activity, reply, completion));
                        return;
                    }
                    reply.error("1", "Invalid arguments for stopVpn", null);
                    return;
                }
            case -677739257:
                if (!name.equals("forceGC")) {
                    break;
                }
                // forceGC replies success with null at once and starts nothing else.
                reply.success(null);
                return;
            case -585419346:
                {
                    if (!name.equals("updateRules")) {
                        break;
                    }
                    // updateRules has no argument check; rulesUpdateLauncher receives the activity
                    // and the reply.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> RulesUpdateLauncherKt.rulesUpdateLauncher(activity, reply, completion));
                    return;
                }
            case -347463850:
                {
                    if (!name.equals("switchNode")) {
                        break;
                    }
                    Object arguments = call.arguments;
                    Map map;
                    // A non-Map argument, including null, leaves map null and leads to error code
                    // 1.
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    if (map != null) {
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> SwitchNodeLauncherKt.switchNodeLauncher(activity, map, reply, completion));
                        return;
                    }
                    reply.error("1", "Invalid arguments for switchNode", null);
                    return;
                }
            case 383175961:
                {
                    if (!name.equals("getHardwareId")) {
                        break;
                    }
                    // getHardwareId runs mapLoaderCoroutine with kind 1 and the reply only; the
                    // activity is not passed.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> MapLoaderCoroutineKt.mapLoaderCoroutine(1, reply, completion));
                    return;
                }
            case 510102657:
                {
                    if (!name.equals("drainPendingNativeErrors")) {
                        break;
                    }
                    // forwardNativeErrors is set to true before the flag check, so it is set even
                    // when the drain below is skipped.
                    activity.forwardNativeErrors = true;
                    EmptyList empty = EmptyList.INSTANCE;
                    AtomicBoolean nativeErrorsFlushed = MainActivity.nativeErrorsFlushed;
                    // Same process-wide flag as DrainNativeErrorsTask. If another drain holds it,
                    // Flutter gets an empty list right away instead of waiting.
                    if (!nativeErrorsFlushed.compareAndSet(false, true)) {
                        reply.success(empty);
                        return;
                    }
                    Context applicationContext = activity.getApplicationContext();
                    Looper mainLooper = Looper.getMainLooper();
                    // A main-looper Handler is handed to the runnable together with the
                    // application context and the reply.
                    Handler handler = new Handler(mainLooper);
                    try {
                        NativeErrorsDrainRunnable drain = new NativeErrorsDrainRunnable(applicationContext, handler, reply, 4);
                        // The drain runs on its own thread named native-errors-drain. On this path
                        // the flag is not cleared by this method.
                        new Thread(drain, "native-errors-drain").start();
                        return;
                    } catch (Throwable e) {
                        nativeErrorsFlushed.set(false);
                        Log.w("MainActivity",
                                "drainPendingNativeErrors thread failed: ".concat(e.getClass().getSimpleName()));
                        reply.success(empty);
                        return;
                    }
                }
            case 1316788530:
                {
                    if (!name.equals("startVpn")) {
                        break;
                    }
                    // Binding is requested before the arguments are checked, so even an invalid
                    // startVpn call triggers ensureBound.
                    activity.ensureBound();
                    Object arguments = call.arguments;
                    Map map;
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    if (map != null) {
                        // At most one startVpn reply waits at a time. A newer call is refused with
                        // E3002 while the previous one is younger than bindTimeoutMillis; after
                        // that, the previous one is failed with E3010 and replaced. With a 10000
                        // ms timeout, a call stamped at 5000 refuses a call at 12000 (7000
                        // elapsed) but yields to one at 16000 (11000 elapsed).
                        SingleReplyResult previous = activity.pendingStartResult;
                        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                        // changes, so the age check holds across clock adjustments.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        if (previous != null && elapsedRealtime - activity.pendingStartTime < activity.bindTimeoutMillis) {
                            // The refused call gets its own error, and the earlier reply and its
                            // start time stay untouched.
                            reply.error("E3002", "sub process already started", null);
                            return;
                        }
                        if (previous != null) {
                            previous.error("E3010", "VPN启动超时，请重试", null);
                        }
                        // The new reply and its stamp are stored before prepare is called, so they
                        // are in place before the consent dialog or any step task runs.
                        activity.pendingStartResult = reply;
                        activity.pendingStartTime = elapsedRealtime;
                        // The step tasks launched below receive only the activity, not the map;
                        // the arguments are kept on it as a JSON string.
                        activity.vpnConfig = new JSONObject(map).toString();
                        String device = Build.MANUFACTURER + "/" + Build.MODEL + "/API" + Build.VERSION.SDK_INT;
                        Sentry.addBreadcrumb("checkVpnPermissions: device=" + device);
                        try {
                            // VpnService.prepare returns an intent when user consent is still
                            // needed and null when this app is already the prepared VPN app.
                            Intent intent = VpnService.prepare(activity);
                            if (intent != null) {
                                Sentry.addBreadcrumb("VpnService.prepare returned intent, launching permission dialog");
                                // The reply stays pending in pendingStartResult while the consent
                                // dialog is shown.
                                activity.vpnPermissionLauncher.launch(intent);
                                return;
                            }
                            Sentry.addBreadcrumb("VpnService.prepare returned null (already authorized), starting VPN directly");
                            // Already authorized, so the start runs directly with step 0.
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> ActivityStepTaskKt.activityStepTask(0, activity, completion));
                            return;
                        } catch (Exception e) {
                            Log.e("MainActivity", "VpnService.prepare() failed", e);
                            Sentry.captureException(e);
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> ActivityStepTaskKt.activityStepTask(1, activity, completion));
                            return;
                        }
                    }
                    // Reached only when the arguments are not a Map. Nothing pending is changed,
                    // though ensureBound has already run.
                    reply.error("1", "Invalid arguments for startVpn", null);
                    return;
                }
            case 1536880332:
                {
                    if (!name.equals("checkVpn")) {
                        break;
                    }
                    // checkVpn, like coreStatus below, takes no arguments and leaves the reply to
                    // its launcher.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> CheckVpnLauncherKt.checkVpnLauncher(activity, reply, completion));
                    return;
                }
            case 1984784677:
                {
                    if (!name.equals("setMode")) {
                        break;
                    }
                    Object arguments = call.arguments;
                    Map map;
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    // setMode passes the whole map to setModeLauncher, like switchNode; a non-Map
                    // argument gets error code 1.
                    if (map != null) {
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> SetModeLauncherKt.setModeLauncher(activity, map, reply, completion));
                        return;
                    }
                    reply.error("1", "Invalid arguments for setMode", null);
                    return;
                }
            case 2002843761:
                {
                    if (!name.equals("coreStatus")) {
                        break;
                    }
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> CoreStatusLauncherKt.coreStatusLauncher(activity, reply, completion));
                    return;
                }
            default:
                break;
        }
        // Fallback for every unmatched name and for matched hashes whose string differs.
        reply.notImplemented();
    }
}
