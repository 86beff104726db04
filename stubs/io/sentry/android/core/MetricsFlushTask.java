// Stand-in for a Sentry Android lambda (an anonymous class of the AAR's AndroidMetricsBatchProcessor, the
// counterpart of AppStateMetricsBatchProcessor): kind 1 flushes the metrics processor, waiting at most its flush
// interval.
package io.sentry.android.core;

import io.sentry.metrics.MetricsBatchProcessor;

public final class MetricsFlushTask implements Runnable {
    public final Object target;
    public final int kind;

    public MetricsFlushTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((MetricsBatchProcessor) this.target).flush(MetricsBatchProcessor.FLUSH_AFTER_MS);
    }
}
