/*
 * Coroutine body that answers a Flutter method call with a boolean success value. invoke creates a
 * new instance bound to the given completion and runs the body immediately with Unit. The
 * CoroutineScope argument is cast but not used.
 */
package app.vpn;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

public final class ReplyBooleanCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;
    public final boolean success;

    public ReplyBooleanCoroutine(MethodChannel.Result result, boolean success, Continuation completion) {
        super(2, completion);
        this.result = result;
        this.success = success;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ReplyBooleanCoroutine(result, success, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown instead of being replied.
        ResultKt.throwOnFailure(result);
        // Autoboxing turns the stored flag into a Boolean, which the channel sends as true or
        // false.
        Boolean success = this.success;
        this.result.success(success);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        ReplyBooleanCoroutine coroutine = (ReplyBooleanCoroutine) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
