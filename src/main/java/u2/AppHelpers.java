/*
 * Two static wrappers for Kotlin callers. One turns an unregister failure into a warning log, so
 * teardown can go on. The other hands a coroutine result to kotlin.ResultKt.throwOnFailure.
 */
package u2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

/** Small helpers shared by the app's Kotlin files. */
public final class AppHelpers {

    /** Unregisters the receiver, logging instead of throwing when it is not registered. */
    public static void unregisterReceiverQuietly(Context context, BroadcastReceiver receiver) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching Throwable also swallows every other failure.
            context.unregisterReceiver(receiver);
        } catch (Throwable t) {
            // Logged under the VpnStatusBridge tag, whichever caller is unregistering.
            Log.w("VpnStatusBridge", "unregisterReceiver failed: " + t.getMessage());
        }
    }

    /** Throws the failure a coroutine was resumed with (Kotlin's own throwOnFailure is internal). */
    public static void throwOnFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
