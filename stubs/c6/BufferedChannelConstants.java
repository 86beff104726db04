// Stand-in for the constants of kotlinx.coroutines' buffered channel (private there) that the actor loop
// of e6.SharedSuspendLambda (kind 8) and the c6 queue share.
package c6;

public final class BufferedChannelConstants {

    /** Cells per segment. */
    public static final int SEGMENT_SIZE = 32;

    /** The receiver's continuation is parked in the cell. */
    public static final Object SUSPEND = new Object();

    /** The cell is empty and no continuation was offered. */
    public static final Object SUSPEND_NO_WAITER = new Object();

    /** The cell holds no message and never will: take the next one. */
    public static final Object FAILED = new Object();

    /** A receiver took the cell's message. */
    static final Object DONE_RCV = new Object();

    /** The receiver parked in the cell was cancelled. */
    static final Object INTERRUPTED_RCV = new Object();

    /** The queue was closed before a message reached the cell. */
    static final Object CHANNEL_CLOSED = new Object();

    private BufferedChannelConstants() {
    }
}
