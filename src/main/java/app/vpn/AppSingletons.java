package app.vpn;

import com.google.android.gms.internal.play_billing.x1_2;

import coroutine.context.CoroutineContext;
import coroutine.context.EmptyCoroutineContext;
import coroutines.CoroutineStart;
import coroutines.Deferred;
import coroutines.DeferredCoroutine;
import coroutines.Dispatchers;
import coroutines.Scopes;
import coroutines.SupervisorJobImpl;
import dispatch.DefaultScheduler;
import dispatch.IoDispatcher;
import lambdas.SuspendBlock;
import scopes.ContextScope;

import java.util.UUID;

public final class AppSingletons {
    public static volatile DeferredCoroutine sharedInstance;
    public static final AppSingletons INSTANCE = new AppSingletons();
    public static final UUID appUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
    public static final ContextScope scope;

    static {
        // A supervisor job keeps one failing child from cancelling the other coroutines in the
        // scope.
        SupervisorJobImpl job = new SupervisorJobImpl();
        DefaultScheduler defaultScheduler = Dispatchers.DEFAULT;
        // The scope is built from the supervisor job and IoDispatcher.
        scope = Scopes.createScope(x1_2.r(job, IoDispatcher.INSTANCE));
    }

    /**
     * Starts the shared deferred task on {@link #scope} the first time it is asked for and
     * returns the same instance afterwards.
     */
    public final Deferred getSharedInstance() {
        // Lock-free fast path; the volatile field makes an instance published by another thread
        // visible here.
        DeferredCoroutine current = sharedInstance;
        if (current != null) {
            return current;
        }
        DeferredCoroutine existing;
        synchronized (this) {
            // Checked again under the lock so two racing first callers cannot both start a task.
            existing = sharedInstance;
            if (existing == null) {
                ContextScope serviceScope = scope;
                SuspendBlock block = new SuspendBlock(2, null, 1);
                EmptyCoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
                CoroutineStart start = CoroutineStart.DEFAULT;
                CoroutineContext context = Scopes.newCoroutineContext(serviceScope, emptyContext);
                CoroutineStart defaultStart = CoroutineStart.DEFAULT;
                DeferredCoroutine deferred = new DeferredCoroutine(context, true);
                // Started before it is published, so any caller that sees the field gets a task
                // that is already running.
                deferred.start(start, deferred, block);
                sharedInstance = deferred;
                return deferred;
            }
        }
        // Another thread created the instance first; its task is returned unchanged.
        return existing;
    }
}
