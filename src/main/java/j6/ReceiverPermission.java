/*
 * Builds a per-package permission name by appending a fixed suffix to the Context's package name;
 * the private constructor keeps the class static-only.
 */
package j6;

import android.content.Context;

/** The permission that keeps the app's broadcasts to the app itself. */
public final class ReceiverPermission {

    private ReceiverPermission() {
    }

    /** The permission's name for this app's package. */
    public static String name(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
