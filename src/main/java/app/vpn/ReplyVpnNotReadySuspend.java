package app.vpn;

import com.torletra.skyline.MainActivity;

import coroutine.context.Continuation;

import lambdas.SuspendLambda;

import coroutinescope.CoroutineScope;

import core.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import results.ResultKt;

public final class ReplyVpnNotReadySuspend extends SuspendLambda implements Function2 {

    public final MethodChannel.Result result;
    public final MainActivity activity;

    public ReplyVpnNotReadySuspend(MainActivity activity, MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.result = result;
    }

    @Override // lambdas.SuspendLambda
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyVpnNotReadySuspend(this.activity, this.result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyVpnNotReadySuspend) create((Continuation) continuation, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // lambdas.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        this.activity.vpnService = null;
        this.activity.bound = false;
        this.activity.rebindVpnService();
        this.result.error("E3009", "VPN Service 未初始化", null);
        return Unit.INSTANCE;
    }
}
