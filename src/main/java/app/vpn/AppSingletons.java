/*
 * Keeps process-wide coroutine state: a scope on the IO dispatcher under a supervisor job, and one
 * deferred task that is started lazily and shared by every caller of getHardwareIdTask.
 */
package app.vpn;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import lambdas.HardwareIdBlock;

import java.util.UUID;

public final class AppSingletons {
    /**
     * Volatile so that the unlocked read in getHardwareIdTask sees a task published by another
     * thread.
     */
    public static volatile Deferred hardwareIdTask;
    public static final AppSingletons INSTANCE = new AppSingletons();
    public static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
    public static final CoroutineScope scope;

    static {
        // A supervisor job keeps one failing child from cancelling the scope or its other
        // children.
        CompletableJob job = SupervisorKt.SupervisorJob(null);
        // The scope is built from the supervisor job and Dispatchers.IO.
        scope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getIO()));
    }

    /**
     * Starts the shared deferred task on {@link #scope} the first time it is asked for and
     * returns the same instance afterwards.
     */
    public final Deferred getHardwareIdTask() {
        Deferred current = hardwareIdTask;
        if (current != null) {
            return current;
        }
        Deferred existing;
        // Second check under the lock, so two threads that both pass the first check still start
        // only one task.
        synchronized (this) {
            existing = hardwareIdTask;
            if (existing == null) {
                Deferred deferred = BuildersKt.async(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new HardwareIdBlock(2, null, 1));
                hardwareIdTask = deferred;
                return deferred;
            }
        }
        return existing;
    }
}
