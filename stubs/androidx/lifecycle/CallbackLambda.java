// Stand-in for two small suspend lambdas merged into one class (the served lambdas are not public):
// kind 0 runs an s1.BlockingCall with its argument (kind 9 of e6.SharedSuspendLambda runs it on the IO
// dispatcher), kind 1 (Firebase JavaDataStorage's edit lambda) hands the preferences being edited to an
// n3.EditCallback (kind 4 of e6.SharedSuspendLambda passes it to edit()).
package androidx.lifecycle;

import androidx.datastore.preferences.core.MutablePreferences;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class CallbackLambda extends SuspendLambda implements Function2<Object, Object, Object> {

    public final int kind;
    public final Object callback;
    public final String argument;
    public Object value;

    public CallbackLambda(s1.BlockingCall call, String argument, Continuation<Object> completion) {
        super(2, completion);
        this.kind = 0;
        this.callback = call;
        this.argument = argument;
    }

    public CallbackLambda(n3.EditCallback callback, Continuation<Object> completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.callback = callback;
        this.argument = null;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        CallbackLambda next = this.kind == 0
                ? new CallbackLambda((s1.BlockingCall) this.callback, this.argument, completion)
                : new CallbackLambda((n3.EditCallback) this.callback, completion, this.kind);
        next.value = value;
        return next;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((CallbackLambda) this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        if (this.kind == 0) {
            return ((s1.BlockingCall) this.callback).call(this.argument);
        }
        ((n3.EditCallback) this.callback).edit((MutablePreferences) this.value);
        return Unit.INSTANCE;
    }
}
