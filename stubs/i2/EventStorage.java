// Stand-in for datatransport's EventStore interface (served alike; its AAR clashes with the stand-in receiver):
// the member the scheduling code calls.
package i2;

public interface EventStorage {
    /** Deletes the events older than the store's clean-up age and returns how many went. */
    int cleanUp();
}
