/*
 * Dispatches on kind, and the meaning of first, second and third changes with it. Kind 4 expects a
 * Context, a Handler and a SingleReplyResult; every other kind expects a MainActivity and a
 * Collection of events. A mismatched pairing fails with ClassCastException when run is called.
 * Kind 4 always clears MainActivity.nativeErrorsFlushed before it posts its reply, whether or not
 * the collection failed.
 */
package tasks;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.vpn.PendingNativeErrors;
import app.vpn.SingleReplyResult;

import com.torletra.skyline.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Two drain steps merged into one class. Kind 4 (on its own thread) drains the queue and the VPN
 * process exits, frees the drain guard and answers drainPendingNativeErrors with the list on the
 * handler's thread. Kind 5 (on the main thread) hands each drained event to Dart as
 * onNativeError.
 */
public final class NativeErrorsDrainRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public NativeErrorsDrainRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4: {
                Context context = (Context) first;
                // Filled in two steps, so queued errors come before VPN exits; if collecting the
                // exits throws, the queued errors already added are still sent back.
                List events = new ArrayList();
                try {
                    events.addAll(PendingNativeErrors.drainPendingErrors(context));
                    events.addAll(PendingNativeErrors.collectVpnExits(context));
                } catch (Throwable e) {
                    Log.w("MainActivity", "drainPendingNativeErrors failed: ".concat(e.getClass().getSimpleName()));
                } finally {
                    // Cleared in finally, so a failed drain still frees the guard, and it is
                    // cleared before the reply is posted.
                    MainActivity.nativeErrorsFlushed.set(false);
                }
                // The reply is posted to second's Handler instead of being sent here, because this
                // body runs on its own thread.
                SingleReplyResult reply = (SingleReplyResult) third;
                ((Handler) second).post(() -> reply.success(events));
                return;
            }
            // Any kind other than 4 lands here, not only 5.
            default: {
                MainActivity activity = (MainActivity) first;
                for (Object event : (Collection) third) {
                    // Each event is sent on its own and a failure is only logged, so one bad event
                    // does not stop the rest.
                    try {
                        // A null result callback means no answer from Dart is waited for.
                        activity.methodChannel.invokeMethod("onNativeError", event, null);
                    } catch (Throwable e) {
                        Log.w("NativeErrorBridge", "invokeMethod onNativeError failed: " + e.getMessage());
                    }
                }
            }
        }
    }
}
