// Stand-in for two small suspend lambdas the build merged under this name (the served lambdas are not public):
// kind 0 runs an s1.b_2 with its argument (kind 9 of e6.SharedSuspendLambda runs it on the IO dispatcher), kind 1 (Firebase
// JavaDataStorage's edit lambda) hands the preferences being edited to an n3.e_2 (kind 4 of e6.SharedSuspendLambda passes it to
// edit()).
package androidx.lifecycle;

import androidx.datastore.preferences.core.MutablePreferences;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class p_2 extends SuspendLambda implements Function2<Object, Object, Object> {

    public final int a;
    public final Object b;
    public final String c;
    public Object d;

    public p_2(s1.b_2 block, String argument, Continuation<Object> completion) {
        super(2, completion);
        this.a = 0;
        this.b = block;
        this.c = argument;
    }

    public p_2(n3.e_2 transform, Continuation<Object> completion, int kind) {
        super(2, completion);
        this.a = kind;
        this.b = transform;
        this.c = null;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        p_2 next = this.a == 0
                ? new p_2((s1.b_2) this.b, this.c, completion)
                : new p_2((n3.e_2) this.b, completion, this.a);
        next.d = value;
        return next;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((p_2) this.create(value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        if (this.a == 0) {
            return ((s1.b_2) this.b).a(this.c);
        }
        ((n3.e_2) this.b).a((MutablePreferences) this.d);
        return Unit.INSTANCE;
    }
}
