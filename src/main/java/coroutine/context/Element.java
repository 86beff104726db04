/*
 * Each element reports its own key, which get and minusKey compare.
 */
package coroutine.context;

/**
 * A context that is itself a single element, found under its key.
 */
public interface Element extends CoroutineContext {
    Key getKey();
}
