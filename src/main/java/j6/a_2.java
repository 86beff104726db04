package j6;

/** Small helpers shared by the app's Java and Kotlin files. */
public final class a_2 {

    /** The continuation wrapped by its dispatcher. */
    public static <T> kotlin.coroutines.Continuation<T> y(kotlin.coroutines.Continuation<T> continuation) {
        return kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(continuation);
    }
}
