// Stand-in for Google datatransport's event store configuration (not served).
package i2;

public final class StoreConfig {
    public final int loadBatchSize;
    public final long eventCleanUpAge;

    public StoreConfig(int loadBatchSize, long eventCleanUpAge) {
        this.loadBatchSize = loadBatchSize;
        this.eventCleanUpAge = eventCleanUpAge;
    }
}
