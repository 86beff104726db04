/*
 * Coroutine body that fails the activity's pending startVpn reply with the code and message of a
 * CodedException. It takes pendingStartResult and zeroes pendingStartTime before answering, so the
 * waiting call gets one reply and the slot is free for a new startVpn. With nothing pending it
 * only logs a warning. invoke builds a new instance for the given completion and runs it at once.
 */
package app.vpn;

import android.util.Log;

import kotlinx.coroutines.CoroutineScope;
import com.torletra.skyline.MainActivity;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

public final class ReplyStartVpnErrorCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final CodedException error;

    public ReplyStartVpnErrorCoroutine(MainActivity activity, CodedException error, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ReplyStartVpnErrorCoroutine(activity, this.error, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        MainActivity activity = this.activity;
        CodedException error = this.error;
        MethodChannel.Result pending = activity.pendingStartResult;
        activity.pendingStartResult = null;
        // A zero start time is the reset value. startVpn's timeout check only reads it when a
        // pending reply exists.
        activity.pendingStartTime = 0L;
        if (pending == null) {
            Log.w("MainActivity", "replyStartVpn: no pending result (already replied or activity recreated)");
        } else {
            // The code is turned into text with String.valueOf, the same way
            // ReplyErrorCodeCoroutine does it.
            pending.error(String.valueOf(error.code), error.getMessage(), null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        ReplyStartVpnErrorCoroutine coroutine = (ReplyStartVpnErrorCoroutine) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
