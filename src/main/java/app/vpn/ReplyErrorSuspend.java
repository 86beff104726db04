package app.vpn;

import coroutine.context.Continuation;

import lambdas.SuspendLambda;

import coroutinescope.CoroutineScope;

import core.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import results.ResultKt;

/**
 * Coroutine body that reports a caught exception to Flutter under error code E9999.
 */
public final class ReplyErrorSuspend extends SuspendLambda implements Function2 {

    public final Exception e;

    public final MethodChannel.Result result;

    public ReplyErrorSuspend(MethodChannel.Result result, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.e = exc;
    }

    @Override // lambdas.SuspendLambda
    public final Continuation create(Continuation continuation, Object obj) {
        // The captured Result and exception carry over to the instance for the new continuation.
        return new ReplyErrorSuspend(this.result, this.e, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyErrorSuspend) create((Continuation) continuation, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // lambdas.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The exception message is passed as is and may be null. No details object is sent.
        this.result.error("E9999", this.e.getMessage(), null);
        return Unit.INSTANCE;
    }
}
