package app.vpn;

import coroutine.context.Continuation;

import lambdas.SuspendLambda;

import coroutinescope.CoroutineScope;

import core.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import results.ResultKt;

public final class ReplyIntDefaultSuspend extends SuspendLambda implements Function2 {

    public final MethodChannel.Result result;

    public ReplyIntDefaultSuspend(MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.result = result;
    }

    @Override // lambdas.SuspendLambda
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyIntDefaultSuspend(this.result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyIntDefaultSuspend) create((Continuation) continuation, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // lambdas.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        this.result.success(new Integer(0));
        return Unit.INSTANCE;
    }
}
