// Stand-in for the constants of kotlinx.coroutines' buffered channel (private there) that the actor loop
// of e6.SharedSuspendLambda (kind 8) and the c6 queue share.
package c6;

public final class e_2 {

    /** Cells per segment. */
    public static final int b = 32;

    /** The receiver's continuation is parked in the cell. */
    public static final Object m = new Object();

    /** The cell is empty and no continuation was offered. */
    public static final Object n = new Object();

    /** The cell holds no message and never will: take the next one. */
    public static final Object o = new Object();

    /** A receiver took the cell's message. */
    static final Object p = new Object();

    /** The receiver parked in the cell was cancelled. */
    static final Object q = new Object();

    /** The queue was closed before a message reached the cell. */
    static final Object r = new Object();

    private e_2() {
    }
}
