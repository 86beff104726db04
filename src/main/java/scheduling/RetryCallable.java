package scheduling;

import j2.CriticalSection;

/**
 * Runs under the synchronization guard. Passes the next attempt number, finalAttempt + 1, to
 * workScheduler and always returns null.
 */
public final class RetryCallable implements CriticalSection {
    public final int finalAttempt;
    public final TransportRuntime scheduler;
    public final b2.TransportContext transportContext;

    public RetryCallable(TransportRuntime transportRuntime, b2.TransportContext transportContext, int attempt) {
        this.scheduler = transportRuntime;
        this.transportContext = transportContext;
        this.finalAttempt = attempt;
    }

    @Override
    public final Object call() {
        TransportRuntime transportRuntime = this.scheduler;
        transportRuntime.workScheduler.y(this.transportContext, this.finalAttempt + 1, false);
        return null;
    }
}
