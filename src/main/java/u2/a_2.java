package u2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

/** Small helpers shared by the app's Java and Kotlin files. */
public final class a_2 {

    /** Unregisters the receiver, logging instead of throwing when it is not registered. */
    public static void I(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable t) {
            Log.w("VpnStatusBridge", "unregisterReceiver failed: " + t.getMessage());
        }
    }
}
