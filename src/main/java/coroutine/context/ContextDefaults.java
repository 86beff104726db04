/*
 * Shared static helpers. plus merges contexts by folding, and get and minusKey give a single
 * Element its behavior by comparing its own key with the one asked for.
 */
package coroutine.context;

import kotlin.jvm.internal.Intrinsics;

/**
 * The rules the contexts share: plus for any context, and get/minusKey for a single element.
 */
public abstract class ContextDefaults {

    /**
     * Adds each element of context to base; an element replaces the one under the same key.
     */
    public static CoroutineContext plus(CoroutineContext base, CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (context == EmptyCoroutineContext.INSTANCE) {
            return base;
        }
        // Each added element first removes any element under its key from the accumulator, then
        // goes on the newest end. For example, (A, B) plus B' gives (A, B'), and an element added
        // to an empty result stands alone.
        return (CoroutineContext) context.fold(base, (acc, element) -> {
            Element added = (Element) element;
            CoroutineContext removed = ((CoroutineContext) acc).minusKey(added.getKey());
            return removed == EmptyCoroutineContext.INSTANCE ? added : new CombinedContext(removed, added);
        });
    }

    public static Element get(Element element, Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (Intrinsics.areEqual(element.getKey(), key)) {
            return element;
        }
        return null;
    }

    public static CoroutineContext minusKey(Element element, Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return Intrinsics.areEqual(element.getKey(), key) ? EmptyCoroutineContext.INSTANCE : element;
    }
}
