// Stand-in for datatransport's EventStoreConfig (package-private in transport-runtime 3.3.0).
package i2;

/**
 * Holds only two of EventStoreConfig's settings.
 */
public final class StoreConfig {
    public final int loadBatchSize;
    public final long eventCleanUpAge;

    public StoreConfig(int loadBatchSize, long eventCleanUpAge) {
        this.loadBatchSize = loadBatchSize;
        this.eventCleanUpAge = eventCleanUpAge;
    }
}
