// Stand-in for Google datatransport's client health metrics store (not served).
package i2;

import e2.DropReason;

public interface MetricsStore {
    void recordLogEventDropped(long count, DropReason reason, String logSource);
}
