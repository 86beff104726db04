// Stand-in for datatransport's TransportContext (the served one has getters; the code reads fields): backend,
// priority and extras; builder() hands out its Builder, whose priority and extras the code sets as fields.
package b2;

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

    public static Builder builder() {
        Builder builder = new Builder();
        builder.priority = Priority.DEFAULT;
        return builder;
    }

    public static final class Builder {
        public byte[] extras;
        public Priority priority;
        private String backendName;

        public Builder setBackendName(String backendName) {
            if (backendName == null) {
                throw new NullPointerException("Null backendName");
            }
            this.backendName = backendName;
            return this;
        }

        /**
         * Without a backend name this builds with a null one; datatransport's build throws
         * IllegalStateException instead.
         */
        public TransportContext build() {
            return new TransportContext(this.backendName, this.extras, this.priority);
        }
    }
}
