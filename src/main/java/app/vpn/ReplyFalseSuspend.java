package app.vpn;

import coroutine.context.Continuation;

import lambdas.SuspendLambda;

import coroutinescope.CoroutineScope;

import core.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import results.ResultKt;

/**
 * Coroutine body that answers a pending Flutter call with false. It holds only the Result.
 */
public final class ReplyFalseSuspend extends SuspendLambda implements Function2 {

    public final MethodChannel.Result result;

    public ReplyFalseSuspend(MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.result = result;
    }

    @Override // lambdas.SuspendLambda
    public final Continuation create(Continuation continuation, Object obj) {
        // Each new continuation gets its own instance sharing the same Result.
        return new ReplyFalseSuspend(this.result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyFalseSuspend) create((Continuation) continuation, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // lambdas.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // A failed resume rethrows here and the call gets no reply.
        ResultKt.throwOnFailure(obj);
        this.result.success(Boolean.FALSE);
        return Unit.INSTANCE;
    }
}
