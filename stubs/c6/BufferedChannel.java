// Stand-in for kotlinx.coroutines' buffered channel (internal there, its fields private): the unlimited
// message queue that the actor loop of e6.SharedSuspendLambda (kind 8) receives from cell by cell, as
// kotlinx's receive does.
// Sender i and receiver i meet in cell i; a receiver that comes first parks its continuation there.
package c6;

import static c6.BufferedChannelConstants.CHANNEL_CLOSED;
import static c6.BufferedChannelConstants.DONE_RCV;
import static c6.BufferedChannelConstants.FAILED;
import static c6.BufferedChannelConstants.INTERRUPTED_RCV;
import static c6.BufferedChannelConstants.SEGMENT_SIZE;
import static c6.BufferedChannelConstants.SUSPEND;
import static c6.BufferedChannelConstants.SUSPEND_NO_WAITER;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.ResultKt;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;

public class BufferedChannel {

    private static final long CLOSED = 1L << 62;

    /** Senders counter, with the closed bit on top. */
    public static final AtomicLongFieldUpdater<BufferedChannel> SENDERS_AND_CLOSE_STATUS = AtomicLongFieldUpdater.newUpdater(BufferedChannel.class, "sendersAndCloseStatus");
    /** Receivers counter. */
    public static final AtomicLongFieldUpdater<BufferedChannel> RECEIVERS = AtomicLongFieldUpdater.newUpdater(BufferedChannel.class, "receivers");
    /** The segment receivers start their search from. */
    public static final AtomicReferenceFieldUpdater<BufferedChannel, ChannelSegment> RECEIVE_SEGMENT = AtomicReferenceFieldUpdater.newUpdater(BufferedChannel.class, ChannelSegment.class, "receiveSegment");
    private static final AtomicReferenceFieldUpdater<BufferedChannel, ChannelSegment> SEND_SEGMENT = AtomicReferenceFieldUpdater.newUpdater(BufferedChannel.class, ChannelSegment.class, "sendSegment");

    private volatile long sendersAndCloseStatus;
    private volatile long receivers;
    private volatile ChannelSegment receiveSegment;
    private volatile ChannelSegment sendSegment;
    private volatile Throwable closeCause;

    public BufferedChannel() {
        ChannelSegment first = new ChannelSegment(0L, null);
        this.receiveSegment = first;
        this.sendSegment = first;
    }

    /** Queues a message (never null); false once the queue is closed. */
    public final boolean trySend(Object element) {
        // A null message throws NullPointerException here because an empty cell is null; kotlinx
        // channels accept null elements.
        java.util.Objects.requireNonNull(element);
        while (true) {
            // Read before the index is taken, so it never lies past the index's segment.
            ChannelSegment start = this.sendSegment;
            long status = SENDERS_AND_CLOSE_STATUS.get(this);
            if ((status & CLOSED) != 0L) {
                return false;
            }
            if (!SENDERS_AND_CLOSE_STATUS.compareAndSet(this, status, status + 1L)) {
                continue;
            }
            ChannelSegment segment = this.find(SEND_SEGMENT, status / SEGMENT_SIZE, start);
            int cell = (int) (status % SEGMENT_SIZE);
            if (segment.cells.compareAndSet(cell, null, element)) {
                return true;
            }
            Object waiter = segment.cells.get(cell);
            if (waiter instanceof CancellableContinuation) {
                CancellableContinuation<Object> cont = (CancellableContinuation<Object>) waiter;
                Object token = cont.tryResume(element, null);
                if (token != null) {
                    segment.cells.set(cell, DONE_RCV);
                    cont.completeResume(token);
                    return true;
                }
            }
            // The receiver of this cell was cancelled: the message goes to the next cell.
        }
    }

    /** Closes the queue; receivers take what is queued, then get the cause. */
    public final synchronized boolean close(Throwable cause) {
        if (this.isClosed(SENDERS_AND_CLOSE_STATUS.get(this), false)) {
            return false;
        }
        this.closeCause = cause;
        long status;
        do {
            status = SENDERS_AND_CLOSE_STATUS.get(this);
        } while (!SENDERS_AND_CLOSE_STATUS.compareAndSet(this, status, status | CLOSED));
        long end = RECEIVERS.get(this);
        ChannelSegment segment = this.sendSegment;
        for (long index = status; index < end; index++) {
            segment = this.find(SEND_SEGMENT, index / SEGMENT_SIZE, segment);
            int cell = (int) (index % SEGMENT_SIZE);
            if (!segment.cells.compareAndSet(cell, null, CHANNEL_CLOSED)) {
                Object waiter = segment.cells.get(cell);
                if (waiter instanceof CancellableContinuation && segment.cells.compareAndSet(cell, waiter, CHANNEL_CLOSED)) {
                    ((CancellableContinuation<?>) waiter).resumeWith(ResultKt.createFailure(this.receiveException()));
                }
            }
        }
        return true;
    }

    /** Is the queue closed (for receivers: closed with every queued message taken)? */
    public final boolean isClosed(long status, boolean forReceive) {
        return (status & CLOSED) != 0L && (!forReceive || RECEIVERS.get(this) >= (status & ~CLOSED));
    }

    /** The segment with the given id, walking on from start. */
    public final ChannelSegment findSegmentReceive(long id, ChannelSegment start) {
        return this.find(RECEIVE_SEGMENT, id, start);
    }

    private ChannelSegment find(AtomicReferenceFieldUpdater<BufferedChannel, ChannelSegment> head, long id, ChannelSegment start) {
        ChannelSegment segment = start;
        while (segment.id < id) {
            ChannelSegment next = segment.getNext();
            if (next == null) {
                segment.trySetNext(new ChannelSegment(segment.id + 1L, segment));
            } else {
                segment = next;
            }
        }
        ChannelSegment current;
        while ((current = head.get(this)).id < id && !head.compareAndSet(this, current, segment)) {
        }
        return segment;
    }

    /**
     * Takes the message of cell `cell` of `segment` (receiver number `index`): the message, or
     * SUSPEND_NO_WAITER when it is not sent yet and no waiter is given, or SUSPEND once the waiter is parked,
     * or FAILED when the cell will never hold a message.
     */
    public final Object updateCellReceive(ChannelSegment segment, int cell, long index, Object waiter) {
        while (true) {
            Object state = segment.cells.get(cell);
            if (state == null) {
                long status = SENDERS_AND_CLOSE_STATUS.get(this);
                if (index < (status & ~CLOSED)) {
                    // Its sender is writing the message.
                    Thread.onSpinWait();
                } else if ((status & CLOSED) != 0L) {
                    if (segment.cells.compareAndSet(cell, null, CHANNEL_CLOSED)) {
                        return FAILED;
                    }
                } else if (waiter == null) {
                    return SUSPEND_NO_WAITER;
                } else if (segment.cells.compareAndSet(cell, null, waiter)) {
                    return SUSPEND;
                }
            } else if (state == DONE_RCV || state == INTERRUPTED_RCV || state == CHANNEL_CLOSED) {
                return FAILED;
            } else if (segment.cells.compareAndSet(cell, state, DONE_RCV)) {
                return state;
            }
        }
    }

    /** Senders counter. */
    public final long sendersCounter() {
        return SENDERS_AND_CLOSE_STATUS.get(this) & ~CLOSED;
    }

    /** What a receiver of the closed queue gets. */
    public final Throwable receiveException() {
        Throwable cause = this.closeCause;
        return cause != null ? cause : new ClosedReceiveChannelException("Channel was closed");
    }
}
