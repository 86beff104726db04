package scheduling;

import j2.CriticalSection;

/**
 * Runs under the synchronization guard. Passes the next attempt number, attempt + 1, to
 * workScheduler and always returns null.
 */
public final class RetryCallable implements CriticalSection {
    public final int attempt;
    public final TransportRuntime runtime;
    public final b2.TransportContext transportContext;

    public RetryCallable(TransportRuntime transportRuntime, b2.TransportContext transportContext, int attempt) {
        this.runtime = transportRuntime;
        this.transportContext = transportContext;
        this.attempt = attempt;
    }

    @Override
    public final Object call() {
        this.runtime.workScheduler.schedule(this.transportContext, this.attempt + 1, false);
        return null;
    }
}
