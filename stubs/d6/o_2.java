// Stand-in for small flow collectors merged under this name (kotlinx.coroutines' own are internal lambdas): kind 1
// hands each value to a b0.a_2.
package d6;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class o_2 implements FlowCollector<Object> {

    public final int a;
    public final Object b;

    public o_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> completion) {
        ((b0.a_2) this.b).a(value);
        return Unit.INSTANCE;
    }
}
