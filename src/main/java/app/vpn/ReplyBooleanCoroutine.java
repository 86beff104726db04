package app.vpn;

import async.CoroutineScope;
import continuations.SuspendLambda;
import coroutine.context.Continuation;
import intrinsics.CoroutineSingletons;
import lang.Unit;
import results.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

/**
 * Replies success on the given result with the boolean captured at construction.
 */
public final class ReplyBooleanCoroutine extends SuspendLambda implements Function2 {
    public final MethodChannel.Result result;
    public final boolean success;

    public ReplyBooleanCoroutine(MethodChannel.Result result, boolean success, Continuation completion) {
        super(2, completion);
        this.result = result;
        this.success = success;
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        return new ReplyBooleanCoroutine(result, success, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // Boxed, because the channel reply takes an Object.
        Boolean success = this.success;
        this.result.success(success);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        ReplyBooleanCoroutine coroutine = (ReplyBooleanCoroutine) create((Continuation) completion, scope);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
