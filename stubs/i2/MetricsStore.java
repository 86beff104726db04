// Stand-in for datatransport's ClientHealthMetricsStore (served alike; its AAR clashes with the stand-in receiver).
package i2;

import e2.DropReason;

public interface MetricsStore {
    void recordLogEventDropped(long count, DropReason reason, String logSource);
}
