/*
 * Runnable whose kind picks one startup action. Kind 0 forces a class to initialize, kind 1
 * records a thread id as the main thread's, and any other kind initializes the Sentry NDK.
 */
package scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import io.sentry.android.ndk.SentryNdk;

public final class DispatchTask implements Runnable {
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // the value is unused; the read only triggers class initialization
                int ignored = AlarmManagerSchedulerBroadcastReceiver.classInitTrigger;
                return;
            case 1:
                // The recorded id is that of whichever thread executes run().
                io.sentry.android.core.internal.util.AndroidThreadChecker.mainThreadSystemId = android.os.Process.myTid();
                return;
            default:
                SentryNdk.init();
                return;
        }
    }

    public DispatchTask(int kind) {
        this.kind = kind;
    }
}
