package app.vpn;

import coroutine.context.Continuation;

import lambdas.SuspendLambda;

import coroutinescope.CoroutineScope;

import core.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import results.ResultKt;

public final class ReplyBridgeErrorAltSuspend extends SuspendLambda implements Function2 {

    public final CodedException e;

    public final MethodChannel.Result result;

    public ReplyBridgeErrorAltSuspend(MethodChannel.Result result, CodedException codedException, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.e = codedException;
    }

    @Override // lambdas.SuspendLambda
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyBridgeErrorAltSuspend(this.result, this.e, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyBridgeErrorAltSuspend) create((Continuation) continuation, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // lambdas.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MethodChannel.Result result = this.result;
        CodedException codedException = this.e;
        result.error(String.valueOf(codedException.code), codedException.getMessage(), null);
        return Unit.INSTANCE;
    }
}
