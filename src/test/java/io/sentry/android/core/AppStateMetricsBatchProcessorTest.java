/*
 * Checks that AppStateMetricsBatchProcessor submits a metrics flush to the options' executor when
 * the app goes to the background, and submits nothing on foreground. It also checks that a
 * rejected submission is logged as an error instead of thrown, and that close removes the
 * processor from the AppState listeners. The options are built with proxies that record submitted
 * tasks and log lines into the fields, and the reject flag switches the executor proxy to failing.
 */
package io.sentry.android.core;

import static org.junit.Assert.*;

import io.sentry.ILogger;
import io.sentry.ISentryExecutorService;
import io.sentry.SentryClient;
import io.sentry.SentryOptions;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateMetricsBatchProcessorTest {
    private final List<Object> submitted = new ArrayList<>();
    private final List<String> logged = new ArrayList<>();
    private boolean reject;

    private AppStateMetricsBatchProcessor processor() {
        SentryOptions options = new SentryOptions();
        options.setDsn("https://key@sentry.invalid/1");
        // The executor proxy records the first argument of any call as the submitted task, or
        // throws while reject is set.
        options.setExecutorService((ISentryExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ISentryExecutorService.class}, (proxy, method, args) -> {
                    if (reject) {
                        throw new RejectedExecutionException("closed");
                    }
                    submitted.add(args[0]);
                    return null;
                }));
        // Answers true to isEnabled and records every other call as level, message and the
        // throwable's message, reading the argument order where the throwable comes before the
        // message.
        options.setLogger((ILogger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ILogger.class}, (proxy, method, args) ->
                method.getName().equals("isEnabled") || logged.add(args[0] + " " + args[2] + " " + ((Throwable) args[1]).getMessage())));
        // Debug is switched on so log calls reach the recording logger.
        options.setDebug(true);
        return new AppStateMetricsBatchProcessor(options, new SentryClient(options));
    }

    @Test
    public void backgroundSubmitsFlushAndLogsFailedSubmit() {
        AppStateMetricsBatchProcessor processor = processor();
        processor.onForeground();
        assertEquals(0, submitted.size());
        processor.onBackground();
        assertEquals(1, submitted.size());
        ((Runnable) submitted.get(0)).run();
        reject = true;
        // With the executor refusing, this background call must log the failure without throwing.
        processor.onBackground();
        assertEquals(List.of("ERROR Failed to submit metrics flush in onBackground() closed"), logged);
    }

    @Test
    public void closeUnregistersFromAppState() {
        AppStateMetricsBatchProcessor processor = processor();
        AppState.getInstance().addAppStateListener(processor);
        assertTrue(AppState.getInstance().getLifecycleObserver().getListeners().contains(processor));
        processor.close(false);
        assertFalse(AppState.getInstance().getLifecycleObserver().getListeners().contains(processor));
    }
}
