/*
 * Keeps MainActivity's view of the VPN service binding in step with the real connection. It
 * updates the activity's shared fields: vpnService, bound, serviceConnected, and two separate
 * retry counters. On connect it wraps the binder, resets both counters and completes
 * serviceConnected. When the service disconnects or the binding dies, it records the loss and
 * clears the fields. It then installs a fresh uncompleted deferred and launches a rebind on the
 * activity's lifecycle scope, until that path's own counter reaches its limit.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import androidx.lifecycle.LifecycleOwnerKt;

import com.torletra.skyline.MainActivity;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import app.vpn2.SystemVpnStub;

import aidl.ISystemVpnService;

import aidl.ServiceProxy;

import kotlin.Unit;

public final class VpnServiceConnection implements ServiceConnection {
    public final MainActivity owner;

    public VpnServiceConnection(MainActivity owner) {
        this.owner = owner;
    }

    @Override // android.content.ServiceConnection
    public final void onBindingDied(ComponentName name) {
        Log.w("MainActivity", "VPN Service binding died");
        owner.recordVpnServiceLoss("vpn service binding died");
        this.owner.vpnService = null;
        this.owner.bound = false;
        // A fresh deferred replaces the completed one, so anything awaiting serviceConnected from
        // here on waits for the next connection.
        this.owner.serviceConnected = CompletableDeferredKt.CompletableDeferred(null);
        MainActivity activity = this.owner;
        int binded = activity.bindingDiedCount;
        int rebind = activity.maxBindingDiedRetries;
        // Example with a limit of 3: counts 0, 1 and 2 schedule rebinds after 500, 1000 and 1500
        // ms, and a fourth death only logs.
        if (binded < rebind) {
            binded += 1;
            activity.bindingDiedCount = binded;
            // 退避时间随重试次数线性增长
            long delay = binded * 500L;
            String message = "Rebinding after binding died (attempt " + binded + "/" + rebind + ", backoff=" + delay + "ms)";
            Log.i("MainActivity", message);
            // The delayed rebind runs on the activity's lifecycle scope, which cancels it if the
            // activity is destroyed first.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.owner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> DelayedRebindJobKt.delayedRebindJob(delay, this.owner, completion));
            return;
        }
        // No rebind is scheduled here; bindingDiedCount stays at its limit until a successful
        // connection resets it.
        String message = "VPN Service binding died " + rebind + " times, waiting for next foreground (ensureBound) to retry";
        Log.e("MainActivity", message);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        MainActivity activity = this.owner;
        // queryLocalInterface returns the service object itself when it lives in this process; a
        // null result means the binder is remote.
        IInterface localInterface = binder.queryLocalInterface("com.torletra.ISystemVpnService");
        ISystemVpnService service;
        if (localInterface != null && localInterface instanceof ISystemVpnService) {
            service = (ISystemVpnService) localInterface;
        } else {
            // 跨进程时用代理包装 binder
            ServiceProxy proxy = new ServiceProxy();
            service = proxy;
            proxy.remote = binder;
        }
        // vpnService is set before serviceConnected completes, so resumed waiters find the service
        // already in place.
        activity.vpnService = service;
        this.owner.bound = true;
        // Both counters go back to zero, so a later loss gets the full number of attempts again.
        this.owner.bindRetries = 0;
        this.owner.bindingDiedCount = 0;
        // Completing the current deferred resumes every coroutine awaiting the connection.
        this.owner.serviceConnected.complete(Unit.INSTANCE);
        Log.i("MainActivity", "VPN Service connected.");
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        Log.w("MainActivity", "VPN Service disconnected unexpectedly.");
        owner.recordVpnServiceLoss("vpn service disconnected unexpectedly");
        this.owner.vpnService = null;
        this.owner.bound = false;
        this.owner.serviceConnected = CompletableDeferredKt.CompletableDeferred(null);
        MainActivity activity = this.owner;
        int binds = activity.bindRetries;
        int rebind = activity.maxBindRetries;
        // Unlike binding death, this path counts bindRetries and launches the rebind at once, with
        // no backoff delay.
        if (binds < rebind) {
            binds += 1;
            activity.bindRetries = binds;
            String message = "Rebinding VPN Service (attempt " + binds + "/" + rebind + ")...";
            Log.i("MainActivity", message);
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.owner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, completion) -> ActivityStepTaskKt.activityStepTask(4, this.owner, completion));
        } else {
            // Once bindRetries reaches its limit, disconnects only log and no rebind is launched
            // from here.
            String message = "VPN Service rebind failed after " + rebind + " attempts";
            Log.e("MainActivity", message);
        }
    }
}
