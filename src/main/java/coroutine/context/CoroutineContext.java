/*
 * Key-indexed context contract: look up or remove an element by key, combine contexts, fold over
 * elements.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {
    Element get(Key key);

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext coroutineContext);

    Object fold(Object initial, Function2 operation);
}
