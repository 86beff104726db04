// Stand-in for a segment of kotlinx.coroutines' buffered channel (internal there): 32 cells of the c6 queue,
// linked in order of their id.
package c6;

import static c6.BufferedChannelConstants.INTERRUPTED_RCV;
import static c6.BufferedChannelConstants.SEGMENT_SIZE;

import java.util.concurrent.atomic.AtomicReferenceArray;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.Segment;

public final class ChannelSegment extends Segment<ChannelSegment> {

    final AtomicReferenceArray<Object> cells = new AtomicReferenceArray<>(SEGMENT_SIZE);

    public ChannelSegment(long id, ChannelSegment prev) {
        super(id, prev, 0);
    }

    @Override
    public int getNumberOfSlots() {
        return SEGMENT_SIZE;
    }

    /** A receiver parked in the cell was cancelled: senders skip the cell. */
    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        this.cells.set(index, INTERRUPTED_RCV);
    }
}
