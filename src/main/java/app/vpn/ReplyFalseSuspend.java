/*
 * Coroutine body that completes a Flutter MethodChannel call successfully with the boolean false.
 * create copies the captured result into a new instance. invoke runs the body on that instance at
 * once, so the reply is sent in one step.
 */
package app.vpn;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class ReplyFalseSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MethodChannel.Result result;

    public ReplyFalseSuspend(MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.result = result;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyFalseSuspend(this.result, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyFalseSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // A resume with a failure throws here, and success is then never called.
        ResultKt.throwOnFailure(obj);
        // Boolean.FALSE arrives on the Dart side as false, not as an error, so callers see a
        // normal result.
        this.result.success(Boolean.FALSE);
        return Unit.INSTANCE;
    }
}
