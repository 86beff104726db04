// Stand-in for datatransport's EventInternal (the served one is abstract; its toBuilder() lacks get(Class)):
// transport name, time, payload and metadata.
package b2;

import java.util.HashMap;
import java.util.Map;

public final class EventInternal {
    public final String transportName;
    public final long eventMillis;
    public final byte[] payload;
    public final Map<String, String> metadata;

    public EventInternal(String transportName, long eventMillis, byte[] payload, Map<String, String> metadata) {
        this.transportName = transportName;
        this.eventMillis = eventMillis;
        this.payload = payload;
        this.metadata = metadata;
    }

    public EventBuilder toBuilder() {
        return new EventBuilder(this.transportName, this.eventMillis, this.payload, new HashMap<>(this.metadata));
    }
}
