package j6;

import android.content.Context;

import f4.c_2;

/** Small helpers shared by the app's Java and Kotlin files. */
public final class a_2 {

    /**
     * Registers the Flutter plugins on the engine. The plugins are not part of this project, so
     * there is none to register.
     */
    public static void N(c_2 flutterEngine) {
    }

    /** The permission that keeps the app's broadcasts to the app itself. */
    public static String z(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }

    /** The continuation wrapped by its dispatcher. */
    public static <T> kotlin.coroutines.Continuation<T> y(kotlin.coroutines.Continuation<T> continuation) {
        return kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(continuation);
    }
}
