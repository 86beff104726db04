/*
 * Coroutine body that replies to a Flutter MethodChannel call with error code E9999 and the given
 * exception's message. invoke creates a new instance holding the same result and cause, then runs
 * invokeSuspend on it directly.
 */
package app.vpn;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class ReplyErrorSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Exception cause;

    public final MethodChannel.Result result;

    public ReplyErrorSuspend(MethodChannel.Result result, Exception cause, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.cause = cause;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyErrorSuspend(this.result, this.cause, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyErrorSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // On a failed resume this throws, and the call is left without a reply from this body.
        ResultKt.throwOnFailure(obj);
        // The code is always E9999 whatever the exception type; details stay null.
        this.result.error("E9999", this.cause.getMessage(), null);
        return Unit.INSTANCE;
    }
}
