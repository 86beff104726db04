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

    /** Throws the failure a coroutine was resumed with. */
    public static void H(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }

    /** Edits the preferences in the store and returns them as written. */
    public static Object k(androidx.datastore.core.DataStore store, kotlin.jvm.functions.Function2 transform,
            kotlin.coroutines.Continuation continuation) {
        return androidx.datastore.preferences.core.PreferencesKt.edit(store, transform, continuation);
    }

    /** Runs the store's migrations through its initializer api. */
    public static Object c(java.util.List migrations, androidx.datastore.core.InitializerApi api,
            kotlin.coroutines.Continuation continuation) {
        return androidx.datastore.core.DataMigrationInitializer.Companion.getInitializer(migrations)
                .invoke(api, continuation);
    }
}
