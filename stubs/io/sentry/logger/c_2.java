// Stand-in for Sentry's metrics batch processor under the name this build gives it: the served
// io.sentry.metrics.MetricsBatchProcessor, with its options kept as b. The served one sizes its own queue,
// so cacheSize is not used.
package io.sentry.logger;

import io.sentry.ISentryClient;
import io.sentry.SentryOptions;
import io.sentry.metrics.MetricsBatchProcessor;

public class c_2 extends MetricsBatchProcessor {
    protected final SentryOptions b;

    public c_2(SentryOptions options, ISentryClient client, int cacheSize) {
        super(options, client);
        this.b = options;
    }
}
