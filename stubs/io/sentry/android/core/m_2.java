// Stand-in for a Sentry Android lambda under the name this build gives it: kind 1 flushes the metrics
// processor, waiting at most its flush interval.
package io.sentry.android.core;

import io.sentry.metrics.MetricsBatchProcessor;

public final class m_2 implements Runnable {
    public final Object target;
    public final int kind;

    public m_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((MetricsBatchProcessor) this.target).flush(MetricsBatchProcessor.FLUSH_AFTER_MS);
    }
}
