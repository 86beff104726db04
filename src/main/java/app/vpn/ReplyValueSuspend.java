package app.vpn;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

/**
 * Coroutine body that answers a Flutter call with the captured string. A null string is sent as a
 * null success value.
 */
public final class ReplyValueSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MethodChannel.Result result;

    public final String s;

    public ReplyValueSuspend(MethodChannel.Result result, String str, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.s = str;
    }

    @Override // lambdas.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        // The new continuation's instance shares the same Result and string.
        return new ReplyValueSuspend(this.result, this.s, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyValueSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // lambdas.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // Rethrows on a failed resume, so no reply is sent.
        ResultKt.throwOnFailure(obj);
        this.result.success(this.s);
        return Unit.INSTANCE;
    }
}
