package io.sentry.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.sentry.ILogger;
import io.sentry.ISentryExecutorService;
import io.sentry.SentryClient;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class p_2Test {
    private final List<Runnable> submitted = new ArrayList<>();
    private final List<String> logged = new ArrayList<>();
    private boolean reject;

    private final ISentryExecutorService executor = new ISentryExecutorService() {
        public Future<?> submit(Runnable runnable) {
            if (reject) {
                throw new RejectedExecutionException("closed");
            }
            submitted.add(runnable);
            return null;
        }

        public <T> Future<T> submit(Callable<T> callable) {
            throw new UnsupportedOperationException();
        }

        public Future<?> schedule(Runnable runnable, long delayMillis) {
            throw new UnsupportedOperationException();
        }

        public void close(long timeoutMillis) {
        }

        public boolean isClosed() {
            return false;
        }
    };

    private final ILogger logger = new ILogger() {
        public void log(SentryLevel level, String message, Object... args) {
        }

        public void log(SentryLevel level, String message, Throwable throwable) {
        }

        public void log(SentryLevel level, Throwable throwable, String message, Object... args) {
            logged.add(level + " " + message + " " + throwable.getMessage());
        }

        public boolean isEnabled(SentryLevel level) {
            return true;
        }
    };

    private p_2 processor() {
        SentryOptions options = new SentryOptions();
        options.setExecutorService(executor);
        options.setLogger(logger);
        options.setDebug(true);
        options.setDsn("https://key@sentry.invalid/1");
        return new p_2(options, new SentryClient(options), 100);
    }

    @Test
    public void backgroundSubmitsFlushAndLogsFailedSubmit() {
        p_2 processor = processor();
        processor.a();
        assertEquals(0, submitted.size());
        processor.d();
        assertEquals(1, submitted.size());
        submitted.get(0).run();
        reject = true;
        processor.d();
        assertEquals(List.of("ERROR Failed to submit metrics flush in onBackground() closed"), logged);
    }

    @Test
    public void closeUnregistersFromAppState() {
        p_2 processor = processor();
        AppState.getInstance().addAppStateListener(processor);
        assertTrue(AppState.getInstance().getLifecycleObserver().getListeners().contains(processor));
        processor.close(false);
        assertFalse(AppState.getInstance().getLifecycleObserver().getListeners().contains(processor));
    }
}
