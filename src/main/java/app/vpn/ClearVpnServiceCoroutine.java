/*
 * Coroutine body that resets the activity's VPN service binding and then fails any startVpn call
 * still waiting for a reply. It clears vpnService and bound, calls rebindVpnService, and answers
 * the pending startVpn reply with code E3009. When no reply is pending, it only logs a warning.
 */
package app.vpn;

import android.util.Log;

import kotlinx.coroutines.CoroutineScope;
import com.torletra.skyline.MainActivity;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

public final class ClearVpnServiceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ClearVpnServiceCoroutine(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ClearVpnServiceCoroutine(activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, so the reset below runs only after
        // a normal start.
        ResultKt.throwOnFailure(result);
        // The reference and the bound flag are cleared before rebindVpnService, so the rebind sees
        // the activity as unbound.
        this.activity.vpnService = null;
        MainActivity activity = this.activity;
        activity.bound = false;
        activity.rebindVpnService();
        MainActivity current = this.activity;
        // The pending reply and its start time are taken and reset before the reply is sent. Any
        // later path that looks for a pending startVpn reply then finds null and only logs.
        SingleReplyResult pending = current.pendingStartResult;
        current.pendingStartResult = null;
        current.pendingStartTime = 0L;
        if (pending == null) {
            Log.w("MainActivity", "replyStartVpn: no pending result (already replied or activity recreated)");
        } else {
            pending.error("E3009", "VPN Service 未初始化", null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        // The scope argument is only cast, not used. A fresh instance bound to the given
        // completion is created and its body runs at once with Unit.
        ClearVpnServiceCoroutine coroutine = (ClearVpnServiceCoroutine) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
