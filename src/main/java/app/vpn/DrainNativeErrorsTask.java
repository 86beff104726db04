/*
 * Collects pending native error records and VPN exit records for the given context and, when any
 * exist, posts them to the handler for the activity. The process-wide
 * MainActivity.nativeErrorsFlushed flag acts as a lock shared with the drainPendingNativeErrors
 * channel method. Only a caller that flips it from false to true drains, and the flag is released
 * once the list is built.
 */
package app.vpn;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.EmptyList;
import com.torletra.skyline.MainActivity;
import kotlin.Unit;
import tasks.NativeErrorsDrainRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class DrainNativeErrorsTask implements Function0 {
    public final Context context;
    public final Handler handler;
    public final MainActivity activity;

    public DrainNativeErrorsTask(Context context, Handler handler, MainActivity activity) {
        this.context = context;
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        AtomicBoolean nativeErrorsFlushed = MainActivity.nativeErrorsFlushed;
        // If another drain holds the flag, this call returns at once without draining.
        if (nativeErrorsFlushed.compareAndSet(false, true)) {
            Collection events;
            try {
                Intrinsics.checkNotNull(context);
                ArrayList drained = PendingNativeErrors.drainPendingErrors(context);
                Collection vpnExits = PendingNativeErrors.collectVpnExits(context);
                int drainedCount = drained.size();
                int combinedSize = vpnExits.size() + drainedCount;
                // Sized to hold both lists exactly, with drained errors first and VPN exits after
                // them. For example, 2 errors and 1 exit give a 3-element list in that order.
                ArrayList combined = new ArrayList<>(combinedSize);
                events = combined;
                combined.addAll(drained);
                combined.addAll(vpnExits);
            } catch (Throwable e) {
                try {
                    Log.w("MainActivity", "forward pending native errors failed: ".concat(e.getClass().getSimpleName()));
                    events = EmptyList.INSTANCE;
                } catch (Throwable e1) {
                    // If even the fallback throws, the flag is released before rethrowing so later
                    // drains are not locked out.
                    nativeErrorsFlushed.set(false);
                    throw e1;
                }
            }
            // The flag is released before the posted runnable runs, so a new drain may start while
            // these events still wait on the handler.
            nativeErrorsFlushed.set(false);
            if (!events.isEmpty()) {
                handler.post(new NativeErrorsDrainRunnable(activity, context, events, 5));
            }
        }
        return Unit.INSTANCE;
    }
}
