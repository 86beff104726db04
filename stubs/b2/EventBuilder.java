// Stand-in for datatransport's EventInternal.Builder (the served one lacks the get(Class) the build merged in):
// the build merged Firebase's component lookup into this name, so it also answers get(Class) from the components
// it was given.
package b2;

import java.util.HashMap;
import java.util.Map;

public final class EventBuilder {
    public final Map<Class, Object> components = new HashMap<>();
    private final String transportName;
    private final long eventMillis;
    private final byte[] payload;
    private final HashMap<String, String> metadata;

    public EventBuilder(String transportName, long eventMillis, byte[] payload, HashMap<String, String> metadata) {
        this.transportName = transportName;
        this.eventMillis = eventMillis;
        this.payload = payload;
        this.metadata = metadata;
    }

    public EventBuilder addMetadata(String name, String value) {
        this.metadata.put(name, value);
        return this;
    }

    public EventInternal build() {
        // A null transport name still builds here; datatransport's build throws
        // IllegalStateException for that missing property.
        return new EventInternal(this.transportName, this.eventMillis, this.payload, new HashMap<>(this.metadata));
    }

    public Object get(Class type) {
        return this.components.get(type);
    }
}
