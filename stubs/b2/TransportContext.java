// Stand-in for datatransport's TransportContext (the served one has getters; the code reads fields): backend,
// priority and extras; builder() hands out the w0_2 builder.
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
