// Stand-in for kotlinx.coroutines' buffered channel (internal there, its fields private): the unlimited
// message queue that the actor loop of e6.SharedSuspendLambda (kind 8) receives from cell by cell, as kotlinx's receive does.
// Sender i and receiver i meet in cell i; a receiver that comes first parks its continuation there.
package c6;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.ResultKt;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;

public class c_2 {

    private static final long CLOSED = 1L << 62;

    /** Senders counter, with the closed bit on top. */
    public static final AtomicLongFieldUpdater<c_2> b = AtomicLongFieldUpdater.newUpdater(c_2.class, "sendersAndCloseStatus");
    /** Receivers counter. */
    public static final AtomicLongFieldUpdater<c_2> l = AtomicLongFieldUpdater.newUpdater(c_2.class, "receivers");
    /** The segment receivers start their search from. */
    public static final AtomicReferenceFieldUpdater<c_2, k_2> p = AtomicReferenceFieldUpdater.newUpdater(c_2.class, k_2.class, "receiveSegment");
    private static final AtomicReferenceFieldUpdater<c_2, k_2> SEND_SEGMENT = AtomicReferenceFieldUpdater.newUpdater(c_2.class, k_2.class, "sendSegment");

    private volatile long sendersAndCloseStatus;
    private volatile long receivers;
    private volatile k_2 receiveSegment;
    private volatile k_2 sendSegment;
    private volatile Throwable closeCause;

    public c_2() {
        k_2 first = new k_2(0L, null);
        this.receiveSegment = first;
        this.sendSegment = first;
    }

    /** Queues a message (never null); false once the queue is closed. */
    public final boolean trySend(Object element) {
        java.util.Objects.requireNonNull(element);
        while (true) {
            // Read before the index is taken, so it never lies past the index's segment.
            k_2 start = this.sendSegment;
            long status = b.get(this);
            if ((status & CLOSED) != 0L) {
                return false;
            }
            if (!b.compareAndSet(this, status, status + 1L)) {
                continue;
            }
            k_2 segment = this.find(SEND_SEGMENT, status / e_2.b, start);
            int cell = (int) (status % e_2.b);
            if (segment.d.compareAndSet(cell, null, element)) {
                return true;
            }
            Object waiter = segment.d.get(cell);
            if (waiter instanceof CancellableContinuation) {
                CancellableContinuation<Object> cont = (CancellableContinuation<Object>) waiter;
                Object token = cont.tryResume(element, null);
                if (token != null) {
                    segment.d.set(cell, e_2.p);
                    cont.completeResume(token);
                    return true;
                }
            }
            // The receiver of this cell was cancelled: the message goes to the next cell.
        }
    }

    /** Closes the queue; receivers take what is queued, then get the cause. */
    public final synchronized boolean close(Throwable cause) {
        if (this.r(b.get(this), false)) {
            return false;
        }
        this.closeCause = cause;
        long status;
        do {
            status = b.get(this);
        } while (!b.compareAndSet(this, status, status | CLOSED));
        long end = l.get(this);
        k_2 segment = this.sendSegment;
        for (long index = status; index < end; index++) {
            segment = this.find(SEND_SEGMENT, index / e_2.b, segment);
            int cell = (int) (index % e_2.b);
            if (!segment.d.compareAndSet(cell, null, e_2.r)) {
                Object waiter = segment.d.get(cell);
                if (waiter instanceof CancellableContinuation && segment.d.compareAndSet(cell, waiter, e_2.r)) {
                    ((CancellableContinuation<?>) waiter).resumeWith(ResultKt.createFailure(this.n()));
                }
            }
        }
        return true;
    }

    /** Is the queue closed (for receivers: closed with every queued message taken)? */
    public final boolean r(long status, boolean forReceive) {
        return (status & CLOSED) != 0L && (!forReceive || l.get(this) >= (status & ~CLOSED));
    }

    /** The segment with the given id, walking on from start. */
    public final k_2 l(long id, k_2 start) {
        return this.find(p, id, start);
    }

    private k_2 find(AtomicReferenceFieldUpdater<c_2, k_2> head, long id, k_2 start) {
        k_2 segment = start;
        while (segment.c < id) {
            k_2 next = segment.getNext();
            if (next == null) {
                segment.trySetNext(new k_2(segment.c + 1L, segment));
            } else {
                segment = next;
            }
        }
        k_2 current;
        while ((current = head.get(this)).c < id && !head.compareAndSet(this, current, segment)) {
        }
        return segment;
    }

    /**
     * Takes the message of cell `cell` of `segment` (receiver number `index`): the message, or e_2.n when
     * it is not sent yet and no waiter is given, or e_2.m once the waiter is parked, or e_2.o when the cell
     * will never hold a message.
     */
    public final Object A(k_2 segment, int cell, long index, Object waiter) {
        while (true) {
            Object state = segment.d.get(cell);
            if (state == null) {
                long status = b.get(this);
                if (index < (status & ~CLOSED)) {
                    // Its sender is writing the message.
                    Thread.onSpinWait();
                } else if ((status & CLOSED) != 0L) {
                    if (segment.d.compareAndSet(cell, null, e_2.r)) {
                        return e_2.o;
                    }
                } else if (waiter == null) {
                    return e_2.n;
                } else if (segment.d.compareAndSet(cell, null, waiter)) {
                    return e_2.m;
                }
            } else if (state == e_2.p || state == e_2.q || state == e_2.r) {
                return e_2.o;
            } else if (segment.d.compareAndSet(cell, state, e_2.p)) {
                return state;
            }
        }
    }

    /** Senders counter. */
    public final long p() {
        return b.get(this) & ~CLOSED;
    }

    /** What a receiver of the closed queue gets. */
    public final Throwable n() {
        Throwable cause = this.closeCause;
        return cause != null ? cause : new ClosedReceiveChannelException("Channel was closed");
    }
}
