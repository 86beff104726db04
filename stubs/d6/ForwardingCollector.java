// Stand-in for small flow collectors merged into one class (kotlinx.coroutines' own are internal lambdas): kind 1
// hands each value to a b0.ValueReceiver.
package d6;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class ForwardingCollector implements FlowCollector<Object> {

    public final int kind;
    public final Object target;

    public ForwardingCollector(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> completion) {
        ((b0.ValueReceiver) this.target).receive(value);
        return Unit.INSTANCE;
    }
}
