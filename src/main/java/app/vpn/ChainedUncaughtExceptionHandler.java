package app.vpn;

import android.content.Context;
import android.os.Process;

/**
 * Records a crash event for the VPN process once, then passes the exception on to the
 * previously installed handler, or kills the process when there is none.
 */
public final class ChainedUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previousHandler;

    public ChainedUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // compareAndSet lets only the first crash in the process write an event, even when several
        // threads crash at once; later crashes go straight down the chain.
        if (PendingNativeErrors.crashHandled.compareAndSet(false, true)) {
            // A failure while recording is swallowed so the exception still reaches the previous
            // handler.
            try {
                PendingNativeErrors.writeCrashEvent(context, t, e);
            } catch (Throwable unused) {
            }
        }
        Thread.UncaughtExceptionHandler previousHandler = this.previousHandler;
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        } else {
            // With no previous handler the process is ended here; System.exit(10) only runs if the
            // kill has not already ended it.
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
