/*
 * Batches metrics like its superclass and also listens for app state changes. Moving to the
 * background schedules a flush on the options' executor, and moving to the foreground does
 * nothing.
 */
package io.sentry.android.core;

import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.ISentryClient;

public final class AppStateMetricsBatchProcessor extends io.sentry.metrics.MetricsBatchProcessor implements AppState.AppStateListener {
   @Override
   public void onForeground() {
   }

   @Override
   public void close(boolean isRestarting) {
      // The listener is removed before the superclass closes, so later background events no longer
      // schedule flushes on this processor.
      AppState.getInstance().removeAppStateListener(this);
      super.close(isRestarting);
   }

   @Override
   public void onBackground() {
      // The flush is submitted to the executor instead of run inline. If submission throws, the
      // error is logged and not rethrown.
      SentryOptions options = this.options;

      try {
         // The task holds this processor, so the flush runs on an executor thread after
         // onBackground has returned.
         options.getExecutorService().submit(new MetricsFlushTask(this, 1));
      } catch (Throwable e) {
         options.getLogger().log(SentryLevel.ERROR, e, "Failed to submit metrics flush in onBackground()");
      }
   }

   public AppStateMetricsBatchProcessor(SentryOptions options, ISentryClient client) {
      super(options, client);
   }
}
