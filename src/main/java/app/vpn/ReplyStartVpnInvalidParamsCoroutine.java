/*
 * Each invoke builds a fresh instance through create and runs its body at once, which passes
 * SwitchLambda kind 4 to activity.replyStartVpn. The error code and message come from
 * SwitchLambda, so this class only chooses which reply is sent.
 */
package app.vpn;

import com.torletra.skyline.MainActivity;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import coroutines.SwitchLambda;
import kotlin.Unit;
import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

/**
 * Replies to the pending startVpn with E3005 (the parameters are invalid).
 */
public final class ReplyStartVpnInvalidParamsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Carried into every instance that create makes, so each run replies through the same
     * activity.
     */
    public final MainActivity activity;

    public ReplyStartVpnInvalidParamsCoroutine(MainActivity activity, Continuation continuation) {
        // Arity 2 fits invoke's two arguments, the scope and the continuation.
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The value argument is ignored; every call builds a fresh instance bound to the same
        // activity, so no state carries over between runs.
        return new ReplyStartVpnInvalidParamsCoroutine(activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows when resumed with a failure, so replyStartVpn is never reached in that case.
        ResultKt.throwOnFailure(result);
        // Kind 4 selects the invalid-parameters error in SwitchLambda.
        SwitchLambda command = new SwitchLambda(4);
        activity.replyStartVpn(command);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The cast only checks the scope's type; create does not use it.
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        ReplyStartVpnInvalidParamsCoroutine command = (ReplyStartVpnInvalidParamsCoroutine) create(coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // invokeSuspend never suspends and always returns Unit, so dropping its result and
        // returning Unit is equivalent.
        command.invokeSuspend(unit);
        return unit;
    }
}
