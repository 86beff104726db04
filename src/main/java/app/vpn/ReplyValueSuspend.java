/*
 * Coroutine body that sends a captured string to Flutter as the successful result of a
 * MethodChannel call. invoke builds a copy through create, then runs its body directly, since
 * nothing in it suspends.
 */
package app.vpn;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class ReplyValueSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MethodChannel.Result result;

    public final String text;

    public ReplyValueSuspend(MethodChannel.Result result, String text, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.text = text;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyValueSuspend(this.result, this.text, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyValueSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // On a failed resume this rethrows, and no success reply is sent.
        ResultKt.throwOnFailure(obj);
        // Replies with the stored text exactly as captured, with no conversion, including when it
        // is null.
        this.result.success(this.text);
        return Unit.INSTANCE;
    }
}
