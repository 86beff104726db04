/*
 * An immutable, left-leaning list of context elements. get tries the newest element first, fold
 * visits elements from oldest to newest, and minusKey rebuilds only the part above the removed
 * element.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

/**
 * A context of two or more elements: left holds those added first, element the last one.
 */
public final class CombinedContext implements CoroutineContext {
    public final CoroutineContext left;

    public final Element element;

    public CombinedContext(CoroutineContext left, Element element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public final Element get(Key key) {
        Element found = this.element.get(key);
        // Lookup goes from newest to oldest; for (A, B) + C, C is tried first, then B, then A.
        return found != null ? found : this.left.get(key);
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(this.left.fold(initial, operation), this.element);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return ContextDefaults.plus(this, coroutineContext);
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        if (this.element.get(key) != null) {
            return this.left;
        }
        CoroutineContext newLeft = this.left.minusKey(key);
        if (newLeft == this.left) {
            return this;
        }
        // When only one element remains, it is returned bare rather than wrapped with an empty
        // left.
        return newLeft == EmptyCoroutineContext.INSTANCE ? this.element : new CombinedContext(newLeft, this.element);
    }
}
