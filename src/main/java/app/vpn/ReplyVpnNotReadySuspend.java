/*
 * Coroutine body used when the VPN service is not ready. It drops the activity's service
 * reference, marks it unbound, triggers rebindVpnService, and answers the Flutter call with error
 * E3009. The body does not suspend, so all four steps run together.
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

public final class ReplyVpnNotReadySuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MethodChannel.Result result;
    public final MainActivity activity;

    public ReplyVpnNotReadySuspend(MainActivity activity, MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.result = result;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyVpnNotReadySuspend(this.activity, this.result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyVpnNotReadySuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // Throws if resumed with a failure; in that case the activity fields stay as they were.
        ResultKt.throwOnFailure(obj);
        // Clearing vpnService and bound together keeps them consistent, so no code sees a stale
        // service marked as bound.
        this.activity.vpnService = null;
        this.activity.bound = false;
        this.activity.rebindVpnService();
        this.result.error("E3009", "VPN Service 未初始化", null);
        return Unit.INSTANCE;
    }
}
