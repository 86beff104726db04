// Stand-in for datatransport's PersistedEvent (the served one is abstract with getters; the code reads fields):
// its row id, context and event.
package i2;

import b2.EventInternal;
import b2.TransportContext;

public final class PersistedEvent {
    public final long id;
    public final TransportContext transportContext;
    public final EventInternal event;

    public PersistedEvent(long id, TransportContext transportContext, EventInternal event) {
        this.id = id;
        this.transportContext = transportContext;
        this.event = event;
    }
}
