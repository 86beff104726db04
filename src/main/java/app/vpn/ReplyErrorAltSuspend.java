package app.vpn;

import coroutine.context.Continuation;

import lambdas.SuspendLambda;

import coroutinescope.CoroutineScope;

import core.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import results.ResultKt;

/**
 * Coroutine body that fails a Flutter call with code E9999 and the exception's message.
 */
public final class ReplyErrorAltSuspend extends SuspendLambda implements Function2 {

    public final Exception e;

    public final MethodChannel.Result result;

    public ReplyErrorAltSuspend(MethodChannel.Result result, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.e = exc;
    }

    @Override // lambdas.SuspendLambda
    public final Continuation create(Continuation continuation, Object obj) {
        // The captured Result and exception carry over to the instance for the new continuation.
        return new ReplyErrorAltSuspend(this.result, this.e, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyErrorAltSuspend) create((Continuation) continuation, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // lambdas.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // A failed resume rethrows here, so no error reply is sent.
        ResultKt.throwOnFailure(obj);
        this.result.error("E9999", this.e.getMessage(), null);
        return Unit.INSTANCE;
    }
}
