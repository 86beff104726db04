// Stand-in for a segment of kotlinx.coroutines' buffered channel (internal there): 32 cells of the c6 queue,
// linked in order of their id.
package c6;

import java.util.concurrent.atomic.AtomicReferenceArray;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.Segment;

public final class k_2 extends Segment<k_2> {

    public final long c;
    final AtomicReferenceArray<Object> d = new AtomicReferenceArray<>(e_2.b);

    public k_2(long id, k_2 prev) {
        super(id, prev, 0);
        this.c = id;
    }

    @Override
    public int getNumberOfSlots() {
        return e_2.b;
    }

    /** A receiver parked in the cell was cancelled: senders skip the cell. */
    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        this.d.set(index, e_2.q);
    }

    /** Drops the link to the previous segment, which no receiver needs any more. */
    public final void a() {
        this.cleanPrev();
    }
}
