/*
 * Base for a context element that is also its own one-element context. fold applies the operation
 * once, to this element. get, minusKey and plus delegate to ContextDefaults helpers, using the key
 * fixed at construction.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

public abstract class AbstractContextElement implements Element {
    public final Key key;

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return ContextDefaults.plus(this, coroutineContext);
    }

    public AbstractContextElement(Key key) {
        this.key = key;
    }

    @Override
    public Element get(Key key) {
        return ContextDefaults.get(this, key);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return ContextDefaults.minusKey(this, key);
    }

    @Override
    public final Key getKey() {
        return this.key;
    }
}
