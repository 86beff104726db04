package io.sentry.android.core;

import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.ISentryClient;

public final class p_2 extends io.sentry.logger.c_2 implements g0_2 {
   @Override
   public void a() {
   }

   @Override
   public void close(boolean inLayoutPass) {
      // j0.n.k runs with this before the parent close.
      j0.n.k(this);
      super.close(inLayoutPass);
   }

   @Override
   public void d() {
      // The flush is submitted to the executor instead of run inline. If submission throws, the
      // error is logged and not rethrown.
      SentryOptions options = this.b;

      try {
         options.getExecutorService().submit(new m_2(this, 1));
      } catch (Throwable e) {
         options.getLogger().log(SentryLevel.ERROR, e, "Failed to submit metrics flush in onBackground()");
      }
   }

   public p_2(SentryOptions options, ISentryClient transport, int cacheSize) {
      super(options, transport, cacheSize);
   }
}
