/*
 * Coroutine body that turns a caught Exception into a Flutter MethodChannel error with the fixed
 * code E9999. create makes a per-start copy of the result and cause. invoke runs that copy's body
 * straight away, because the body does not suspend.
 */
package app.vpn;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class ReplyExceptionSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Exception cause;

    public final MethodChannel.Result result;

    public ReplyExceptionSuspend(MethodChannel.Result result, Exception cause, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.cause = cause;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyExceptionSuspend(this.result, this.cause, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyExceptionSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // A failure passed into the resume is rethrown here instead of being reported to Flutter.
        ResultKt.throwOnFailure(obj);
        // getMessage may be null, in which case Flutter receives a null message.
        this.result.error("E9999", this.cause.getMessage(), null);
        return Unit.INSTANCE;
    }
}
