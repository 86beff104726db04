/*
 * Each invoke creates a new instance and runs invokeSuspend to the end, which hands SwitchLambda
 * kind 6 to activity.replyStartVpn; the success value itself is written by SwitchLambda.
 */
package app.vpn;

import kotlinx.coroutines.CoroutineScope;
import coroutines.SwitchLambda;
import com.torletra.skyline.MainActivity;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

/**
 * Replies success (0) to the pending startVpn. The body never suspends.
 */
public final class ReplyStartVpnSuccessCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ReplyStartVpnSuccessCoroutine(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The value argument is ignored, and the new instance is bound to the same activity, so no
        // state carries over between runs.
        return new ReplyStartVpnSuccessCoroutine(activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failure result is rethrown here, so success is never replied after one.
        ResultKt.throwOnFailure(result);
        // Kind 6 selects SwitchLambda's success branch, which replies 0.
        SwitchLambda event = new SwitchLambda(6);
        activity.replyStartVpn(event);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        ReplyStartVpnSuccessCoroutine coroutine = (ReplyStartVpnSuccessCoroutine) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // Each call builds a fresh instance and runs the body straight through, so the result is
        // always Unit.
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
