// Stand-in for Google datatransport's event store interface (not served): the member the scheduling code calls.
package i2;

public interface EventStorage {
    /** Deletes the events older than the store's clean-up age and returns how many went. */
    int cleanUp();
}
