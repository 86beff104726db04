/*
 * Coroutine body that reacts to an unusable VPN service connection. It clears MainActivity's
 * vpnService and bound fields, asks the activity to rebind, and then fails the Flutter call with
 * E3009. The activity state is reset before the reply, so a call that arrives after the error sees
 * an unbound activity.
 */
package app.vpn;

import com.torletra.skyline.MainActivity;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class ReplyVpnNotInitSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MethodChannel.Result result;
    public final MainActivity activity;

    public ReplyVpnNotInitSuspend(MainActivity activity, MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.result = result;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyVpnNotInitSuspend(this.activity, this.result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyVpnNotInitSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // A failed resume throws here, skipping both the reset and the reply.
        ResultKt.throwOnFailure(obj);
        this.activity.vpnService = null;
        this.activity.bound = false;
        // The rebind is requested before the error is sent, so Flutter is told of the failure only
        // after recovery has begun.
        this.activity.rebindVpnService();
        this.result.error("E3009", "VPN Service 未初始化", null);
        return Unit.INSTANCE;
    }
}
