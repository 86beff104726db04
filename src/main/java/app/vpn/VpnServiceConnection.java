package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import androidx.lifecycle.LifecycleOwnerKt;

import com.torletra.skyline.MainActivity;

import coroutinescope.BuildersKt;

import app.vpn2.SystemVpnStub;

import aidl.ISystemVpnService;

import aidl.ServiceProxy;

import core.Unit;

/**
 * Tracks the binding to the VPN service for MainActivity. It keeps two separate retry counters:
 * bindingDiedCount for binding deaths and bindRetries for disconnects. Both are reset only on a
 * successful connect.
 */
public final class VpnServiceConnection implements ServiceConnection {
    public final MainActivity owner;

    public VpnServiceConnection(MainActivity owner) {
        this.owner = owner;
    }

    @Override // android.content.ServiceConnection
    public final void onBindingDied(ComponentName name) {
        Log.w("MainActivity", "VPN Service binding died");
        MainActivity.recordVpnServiceLoss(owner, "vpn service binding died");
        this.owner.vpnService = null;
        this.owner.bound = false;
        // A fresh deferred makes waiters block until the next onServiceConnected instead of seeing
        // the already completed one.
        this.owner.appScope = BuildersKt.newDeferred();
        MainActivity activity = this.owner;
        int binded = activity.bindingDiedCount;
        int rebind = activity.maxBindingDiedRetries;
        if (binded < rebind) {
            binded += 1;
            activity.bindingDiedCount = binded;
            // 退避时间随重试次数线性增长
            long delay = binded * 500L;
            String message = "Rebinding after binding died (attempt " + binded + "/" + rebind + ", backoff=" + delay + "ms)";
            Log.i("MainActivity", message);
            // Backoff example: attempt 3 launches the rebind after 1500 ms.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.owner), null, new StartVpnSuspend(delay, this.owner, null), 3);
            return;
        }
        // Once the limit is reached nothing is scheduled here. The counter stays at the maximum
        // until a connect resets it.
        String message = "VPN Service binding died " + rebind + " times, waiting for next foreground (ensureBound) to retry";
        Log.e("MainActivity", message);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        MainActivity activity = this.owner;
        int i = SystemVpnStub.DEFAULT_FLAGS;
        // queryLocalInterface returns the service object itself only when it runs in this process.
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
        activity.vpnService = service;
        this.owner.bound = true;
        this.owner.bindRetries = 0;
        this.owner.bindingDiedCount = 0;
        // Completes the current deferred, releasing callers waiting for the service.
        this.owner.appScope.complete(Unit.INSTANCE);
        Log.i("MainActivity", "VPN Service connected.");
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        Log.w("MainActivity", "VPN Service disconnected unexpectedly.");
        MainActivity.recordVpnServiceLoss(owner, "vpn service disconnected unexpectedly");
        this.owner.vpnService = null;
        this.owner.bound = false;
        // Replaced before the rebind is launched, so the next connect completes this new deferred.
        this.owner.appScope = BuildersKt.newDeferred();
        MainActivity activity = this.owner;
        int binds = activity.bindRetries;
        int rebind = activity.maxBindRetries;
        if (binds < rebind) {
            binds += 1;
            activity.bindRetries = binds;
            String message = "Rebinding VPN Service (attempt " + binds + "/" + rebind + ")...";
            Log.i("MainActivity", message);
            // No delay value is passed here, unlike the binding-died path.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.owner), null, new CancelVpnSuspend(this.owner, null, 4), 3);
        } else {
            String message = "VPN Service rebind failed after " + rebind + " attempts";
            Log.e("MainActivity", message);
        }
    }
}
