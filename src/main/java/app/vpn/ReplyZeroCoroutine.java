/*
 * Coroutine body that answers a Flutter method call with the integer 0 as its success value.
 * invoke creates a fresh instance for the given completion and runs the body immediately with
 * Unit. The scope argument is cast but unused.
 */
package app.vpn;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

public final class ReplyZeroCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;

    public ReplyZeroCoroutine(MethodChannel.Result result, Continuation completion) {
        super(2, completion);
        this.result = result;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ReplyZeroCoroutine(result, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume result, so 0 is sent only after a normal start.
        ResultKt.throwOnFailure(result);
        this.result.success(0);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        ReplyZeroCoroutine coroutine = (ReplyZeroCoroutine) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
