/*
 * Coroutine body that completes a Flutter MethodChannel call successfully with the integer 0.
 * invoke makes a fresh copy through create and runs invokeSuspend on it immediately. The body
 * never suspends.
 */
package app.vpn;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class ReplyIntDefaultSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MethodChannel.Result result;

    public ReplyIntDefaultSuspend(MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.result = result;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyIntDefaultSuspend(this.result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyIntDefaultSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // When the coroutine was resumed with a failure, this throws before any reply.
        ResultKt.throwOnFailure(obj);
        // The int 0 is autoboxed to an Integer, which Flutter delivers as a plain success value.
        this.result.success(0);
        return Unit.INSTANCE;
    }
}
