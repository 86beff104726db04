// Stand-in for datatransport's Uploader (the served one keeps its store, guard, scheduler and context private):
// the store, guard, scheduler and context the scheduling classes read, and upload, which sends a context's stored
// events to the backend it is given.
package scheduling;

import android.content.Context;

import b2.TransportContext;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerScheduler;

import i2.EventStorage;
import i2.EventStore;
import i2.MetricsStore;

import j2.SynchronizationGuard;

import java.util.function.Predicate;

public final class TransportRuntime {
    public final Context context;
    public final EventStorage eventStore;
    public final MetricsStore metricsStore;
    public final SynchronizationGuard guard;
    public final AlarmManagerScheduler workScheduler;
    private final Predicate<Iterable> backend;

    /** backend sends one batch of PersistedEvents and answers whether the backend took it. */
    public TransportRuntime(Context context, EventStore store, AlarmManagerScheduler workScheduler, Predicate<Iterable> backend) {
        this.context = context;
        this.eventStore = store;
        this.metricsStore = store;
        this.guard = store;
        this.workScheduler = workScheduler;
        this.backend = backend;
    }

    /** Sends the context's events batch by batch; a sent batch is deleted, a refused one is retried with attempt + 1. */
    public void upload(TransportContext transportContext, int attempt) {
        while ((Boolean) this.guard.runCriticalSection(new EventLookupCallable(this, transportContext, 0))) {
            Iterable events = (Iterable) this.guard.runCriticalSection(new EventLookupCallable(this, transportContext, 1));
            // Every refusal is retried in this stub, unlike datatransport's Uploader, which
            // retries only transient errors and drops batches that fail otherwise.
            if (!this.backend.test(events)) {
                this.workScheduler.schedule(transportContext, attempt + 1, true);
                return;
            }
            this.guard.runCriticalSection(new CallbackAdapter(this, 0, events));
        }
    }
}
