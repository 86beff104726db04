/*
 * Checks the coroutine context rules. EmptyCoroutineContext is the identity for plus, minusKey and
 * fold. A single element acts as a one-element context. A combined context keeps insertion order,
 * and a later element replaces an earlier one with the same key. El is the smallest concrete
 * element, and elements collects a context through fold so order can be compared.
 */
package coroutine.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContextTest {
    static final Key A = new Key() {};
    static final Key B = new Key() {};

    static final class El extends AbstractContextElement {
        El(Key key) {
            super(key);
        }
    }

    static List<Object> elements(CoroutineContext context) {
        // fold threads the accumulator through each element in turn, so the list shows the
        // context's iteration order.
        return (List<Object>) context.fold(new ArrayList<>(), (acc, e) -> {
            ((List<Object>) acc).add(e);
            return acc;
        });
    }

    @Test
    public void emptyContext() {
        EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
        El a = new El(A);
        assertEquals("start", empty.fold("start", (acc, e) -> "folded"));
        assertNull(empty.get(A));
        assertSame(empty, empty.minusKey(A));
        assertSame(a, empty.plus(a));
        // Null keys and elements are rejected with NullPointerException rather than ignored.
        assertThrows(NullPointerException.class, () -> empty.get(null));
        assertThrows(NullPointerException.class, () -> empty.minusKey(null));
        assertThrows(NullPointerException.class, () -> empty.plus(null));
        assertEquals(0, empty.hashCode());
        assertEquals("EmptyCoroutineContext", empty.toString());
    }

    @Test
    public void elementRules() {
        El a = new El(A);
        El b = new El(B);
        El a2 = new El(A);
        assertEquals(Arrays.asList(a), elements(a));
        assertSame(A, a.getKey());
        assertSame(a, a.get(A));
        assertNull(a.get(B));
        assertSame(EmptyCoroutineContext.INSTANCE, a.minusKey(A));
        assertSame(a, a.minusKey(B));
        assertSame(a, a.plus(EmptyCoroutineContext.INSTANCE));
        // An element with the same key replaces the old one rather than joining it.
        assertSame(a2, a.plus(a2));

        CoroutineContext both = a.plus(b);
        assertEquals(Arrays.asList(a, b), elements(both));
        assertSame(a, both.get(A));
        assertSame(b, both.get(B));
        // Removing one of two elements collapses the context back to the remaining element itself.
        assertSame(b, both.minusKey(A));
        assertSame(a, both.minusKey(B));
        // Adding a2 drops a and appends a2 at the end, so the order becomes b, then a2.
        assertEquals(Arrays.asList(b, a2), elements(both.plus(a2)));
    }
}
