/*
 * Coroutine body that finishes a stop request. It discards MainActivity's service reference, marks
 * the activity unbound, and asks it to rebind. It then reports success with 0 to Flutter. The
 * reset is identical to the not-initialised path, but here the call succeeds rather than fails.
 */
package app.vpn;

import com.torletra.skyline.MainActivity;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class StopVpnSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MethodChannel.Result result;
    public final MainActivity activity;

    public StopVpnSuspend(MainActivity activity, MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.result = result;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new StopVpnSuspend(this.activity, this.result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((StopVpnSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // A failed resume rethrows here, so neither the reset nor the success reply happens.
        ResultKt.throwOnFailure(obj);
        this.activity.vpnService = null;
        this.activity.bound = false;
        // A rebind is requested even after a stop, so the activity works toward a fresh
        // connection.
        this.activity.rebindVpnService();
        this.result.success(0);
        return Unit.INSTANCE;
    }
}
