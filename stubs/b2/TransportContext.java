// Stand-in for Google datatransport's transport context (not served): backend, priority and extras.
package b2;

import androidx.lifecycle.w0_2;

import com.google.android.datatransport.Priority;

public final class TransportContext {
    public final String backendName;
    public final byte[] extras;
    public final Priority priority;

    public TransportContext(String backendName, byte[] extras, Priority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public static w0_2 builder() {
        w0_2 builder = new w0_2(null, null);
        builder.m = Priority.DEFAULT;
        return builder;
    }
}
