/*
 * Runs one upload attempt for a transport context. It first runs an event-store task under the
 * guard, then uploads at once when a connected network exists. Otherwise it reschedules with the
 * next attempt number through RetryCallable. On GuardException the reschedule happens directly,
 * and onCompletion runs in every case, even when an exception escapes.
 */
package scheduling;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import i2.EventStorage;

import j2.GuardException;
import j2.SynchronizationGuard;

public final class UploadRetryTask implements Runnable {
    public final int attempt;
    public final Runnable onCompletion;
    public final TransportRuntime runtime;
    public final b2.TransportContext transportContext;

    public UploadRetryTask(TransportRuntime transportRuntime, b2.TransportContext transportContext, int attempt, Runnable runnable) {
        this.runtime = transportRuntime;
        this.transportContext = transportContext;
        this.attempt = attempt;
        this.onCompletion = runnable;
    }

    @Override
    public final void run() {
        b2.TransportContext transportContext2 = this.transportContext;
        int attempt = this.attempt;
        Runnable runnable = this.onCompletion;
        TransportRuntime transportRuntime = this.runtime;
        SynchronizationGuard guard = transportRuntime.guard;
        try {
            EventStorage storage = transportRuntime.eventStore;
            i2.StoreTask storeTask = new i2.StoreTask(6, storage);
            guard.runCriticalSection(storeTask);
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) transportRuntime.context.getSystemService("connectivity"))
                    .getActiveNetworkInfo();
            // Missing network info counts as offline. The upload uses the current attempt number,
            // while every retry path uses attempt + 1.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                transportRuntime.upload(transportContext2, attempt);
                return;
            }
            RetryCallable retryCallable = new RetryCallable(transportRuntime, transportContext2, attempt);
            guard.runCriticalSection(retryCallable);
        } catch (GuardException e) {
            // Reschedules without the guard, because the guarded call is what failed.
            transportRuntime.workScheduler.schedule(transportContext2, attempt + 1, false);
        } finally {
            runnable.run();
        }
    }
}
