/*
 * Sends a CodedException back to Flutter as a MethodChannel error once the coroutine runs. The
 * error code is the exception's code as text and the message is the exception's message. create
 * copies the captured result and cause into a new instance for each start. invoke runs the body at
 * once, since the body never suspends.
 */
package app.vpn;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class ReplyBridgeErrorAltSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final CodedException cause;

    public final MethodChannel.Result result;

    public ReplyBridgeErrorAltSuspend(MethodChannel.Result result, CodedException cause, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.cause = cause;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyBridgeErrorAltSuspend(this.result, this.cause, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyBridgeErrorAltSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // If the coroutine was resumed with a failure, that failure is rethrown here and no reply
        // is sent.
        ResultKt.throwOnFailure(obj);
        MethodChannel.Result result = this.result;
        CodedException cause = this.cause;
        // Flutter error codes are strings, hence String.valueOf; no details object is attached.
        result.error(String.valueOf(cause.code), cause.getMessage(), null);
        return Unit.INSTANCE;
    }
}
