package com.google.android.gms.internal.play_billing;

import coroutine.context.CombinedContext;
import coroutine.context.CoroutineContext;
import coroutine.context.Element;
import coroutine.context.EmptyCoroutineContext;
import coroutine.context.Key;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared context rules: plus, and get/minusKey for a single element.
 */
public abstract class x1_2 {

    /**
     * Adds each element of context to base; an element replaces the one under the same key.
     */
    public static CoroutineContext r(CoroutineContext base, CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (context == EmptyCoroutineContext.INSTANCE) {
            return base;
        }
        return (CoroutineContext) context.fold(base, (acc, element) -> {
            Element added = (Element) element;
            CoroutineContext removed = ((CoroutineContext) acc).minusKey(added.getKey());
            return removed == EmptyCoroutineContext.INSTANCE ? added : new CombinedContext(removed, added);
        });
    }

    public static Element m(Element element, Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (Intrinsics.areEqual(element.getKey(), key)) {
            return element;
        }
        return null;
    }

    public static CoroutineContext q(Element element, Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return Intrinsics.areEqual(element.getKey(), key) ? EmptyCoroutineContext.INSTANCE : element;
    }
}
