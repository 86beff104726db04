package app.connection;

public final class PendingRunnable implements Runnable {

    /**
     * The connection argument is not kept; the constructor stores nothing.
     */
    public PendingRunnable(ConnectionBase base) {
    }

    // Running this always fails with a NullPointerException.
    @Override
    public final void run() {
        throw null;
    }
}
