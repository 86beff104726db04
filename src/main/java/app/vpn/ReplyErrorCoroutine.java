/*
 * Coroutine body that fails the activity's pending startVpn reply with code E9999 and the message
 * of a given exception. It reads and clears pendingStartResult and pendingStartTime together, so
 * the waiting call is answered once. When nothing is pending it only logs a warning. invoke
 * creates a fresh instance and runs the body immediately.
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

public final class ReplyErrorCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Exception error;

    public ReplyErrorCoroutine(MainActivity activity, Exception error, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ReplyErrorCoroutine(activity, this.error, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        MainActivity activity = this.activity;
        Throwable error = this.error;
        // Clearing before replying means a second run, or any other start-reply path, sees null
        // and logs instead of replying again.
        MethodChannel.Result pending = activity.pendingStartResult;
        activity.pendingStartResult = null;
        activity.pendingStartTime = 0L;
        if (pending == null) {
            Log.w("MainActivity", "replyStartVpn: no pending result (already replied or activity recreated)");
        } else {
            // The exception message is passed through unchanged; Throwable.getMessage may be null.
            pending.error("E9999", error.getMessage(), null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        ReplyErrorCoroutine coroutine = (ReplyErrorCoroutine) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
