/*
 * Tests PostedTask, a Runnable whose trailing integer selects its job. Kind 0 captures a view
 * hierarchy and releases a latch, kind 1 initialises a Firebase app and completes a task source,
 * and kinds 2 and 3 forward WebView client callbacks to Dart over message channels. Each test
 * builds the task with that job's collaborators, runs it directly or on a separate thread, then
 * checks the references, latches, task results or channel messages it left behind. The Robolectric
 * application serves as the Context throughout.
 */
package io.sentry.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.tasks.TaskCompletionSource;
import firebaseapp.AppInstance;
import firebasecore.CoreHostHandler;
import firebasecore.CoreOptionsMessage;
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;
import io.sentry.ILogger;
import io.sentry.SentryLevel;
import io.sentry.protocol.ViewHierarchy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import messaging.ChannelCodec;
import messaging.MessageSender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pigeon.ApiRegistrar;
import webview.ProxyInstanceRegistry;
import webview.WebViewClientApi;
import webview.WebViewClientProxy;

@RunWith(RobolectricTestRunner.class)
public class PostedTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void viewHierarchyIsCapturedThenTheLatchReleased() {
        FrameLayout root = new FrameLayout(context);
        root.addView(new TextView(context));
        // Kind 0 writes the captured hierarchy here; the latch reaches zero only on success.
        AtomicReference<ViewHierarchy> hierarchy = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        List<String> logged = new ArrayList<>();
        // Records only the overload taking level, message and throwable, the one the failure path
        // is expected to use.
        ILogger logger = new ILogger() {
            public void log(SentryLevel level, String message, Object... args) {}
            public void log(SentryLevel level, String message, Throwable throwable) {
                logged.add(level + " " + message);
            }
            public void log(SentryLevel level, Throwable throwable, String message, Object... args) {}
            public boolean isEnabled(SentryLevel level) {
                return true;
            }
        };
        // Runs synchronously on the test thread, so the latch and the reference can be read right
        // after.
        new PostedTask(hierarchy, root, Collections.emptyList(), latch, logger, 0).run();
        assertEquals(0, latch.getCount());
        assertEquals("android_view_system", hierarchy.get().getRenderingSystem());
        assertEquals("android.widget.FrameLayout", hierarchy.get().getWindows().get(0).getType());
        assertEquals("android.widget.TextView", hierarchy.get().getWindows().get(0).getChildren().get(0).getType());

        // A failure is logged and leaves the latch held.
        CountDownLatch held = new CountDownLatch(1);
        // A null root is what makes the capture fail here.
        new PostedTask(new AtomicReference<>(), null, Collections.emptyList(), held, logger, 0).run();
        assertEquals(1, held.getCount());
        assertEquals(Collections.singletonList("ERROR Failed to process view hierarchy."), logged);
    }

    private static CoreOptionsMessage options(String apiKey, String applicationId, String authDomain) {
        // Only apiKey, applicationId and authDomain vary; the seventh argument is what the handler
        // later reads as storageBucket.
        return new CoreOptionsMessage(apiKey, applicationId, "sender", "project", authDomain, "https://db", "bucket", "measure");
    }

    @Test
    public void firebaseAppIsInitialisedOnThePluginPoolAndItsAnswerDelivered() throws Exception {
        List<Object> seen = new ArrayList<>();
        // Records the thread it runs on and the fields of the app it receives, then returns the
        // answer the task must deliver.
        CoreHostHandler handler = app -> {
            seen.add(Thread.currentThread());
            seen.add(app.name + " " + app.options.applicationId + " " + app.options.apiKey + " " + app.options.storageBucket);
            return "answer";
        };
        TaskCompletionSource<Object> result = new TaskCompletionSource<>();
        // The plugin runs this off the main thread; waiting for the init task is refused on it.
        Thread caller = new Thread(new PostedTask(context, options("key", "1:app", "auth.example"), "named-app", result, handler, 1));
        // join ensures the task has finished, so the result is already set when it is read.
        caller.start();
        caller.join();
        assertEquals("answer", result.getTask().getResult());
        // The handler ran on a thread other than the caller's.
        assertNotSame(caller, seen.get(0));
        assertEquals("named-app 1:app key bucket", seen.get(1));
        // The auth domain is kept under the app's name in the plugin's static map.
        assertEquals("auth.example", FlutterFirebasePlugin.customAuthDomain.get("named-app"));
    }

    @Test
    public void firebaseInitFailuresReachTheResult() throws Exception {
        CoreHostHandler failing = app -> {
            throw new IllegalStateException("constants unavailable");
        };
        // Each case is rejected before the throwing handler is reached: no context, an empty api
        // key, or no application id, and the task source gets an exception with the listed
        // message.
        Object[][] cases = {
            {null, options("key", "1:app", null), "FlutterFirebaseCorePlugin is not attached to an engine"},
            {context, options("", "1:app", null), "ApiKey must be set."},
            {context, options("key", null, null), "ApplicationId must be set."},
        };
        for (Object[] c : cases) {
            TaskCompletionSource<Object> result = new TaskCompletionSource<>();
            // These run on the test thread; the validation messages show that the checks run
            // before anything else.
            new PostedTask(c[0], c[1], "refused-app", result, failing, 1).run();
            assertEquals(c[2], result.getTask().getException().getMessage());
        }
        // No entry is stored under the refused app's name.
        assertFalse(FlutterFirebasePlugin.customAuthDomain.containsKey("refused-app"));

        TaskCompletionSource<Object> result = new TaskCompletionSource<>();
        Thread caller = new Thread(new PostedTask(context, options("key", "1:app", null), "failing-app", result, failing, 1));
        caller.start();
        caller.join();
        // A handler that throws surfaces as an ExecutionException whose cause is the handler's own
        // exception.
        Exception error = result.getTask().getException();
        assertTrue(error instanceof ExecutionException);
        assertEquals("constants unavailable", error.getCause().getMessage());
    }

    @Test
    public void webViewCallbacksGoToDartOnTheirChannelsForKnownClientsOnly() {
        // Client and view are registered so their calls can be sent; an unregistered client is
        // shown below to send nothing.
        MessageSender messenger = new MessageSender();
        ProxyInstanceRegistry registry = new ProxyInstanceRegistry();
        ApiRegistrar registrar = new ApiRegistrar(messenger, registry);
        ChannelCodec codec = registrar.getCodec();
        WebViewClientProxy client = new WebViewClientProxy(new WebViewClientApi(registrar));
        WebView view = new WebView(context);
        registry.add(client);
        registry.add(view);
        // Dart's side: decode each call and answer success (an empty list).
        List<Object> received = new ArrayList<>();
        String prefix = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.";
        for (String method : new String[] {"onReceivedLoginRequest", "onReceivedHttpAuthRequest"}) {
            // Each handler records the method name and the decoded arguments, then replies with an
            // empty list to signal success.
            messenger.setMessageHandler(prefix + method, (message, reply) -> {
                received.add(method);
                received.add(codec.decodeMessage(message));
                reply.reply(codec.encodeMessage(Collections.emptyList()));
            });
        }

        // Kind 2 sends onReceivedLoginRequest with client, view and its three strings in order;
        // kind 3 sends onReceivedHttpAuthRequest the same way and keeps the null.
        new PostedTask(client, view, "realm", "account", "args", 2).run();
        new PostedTask(client, view, null, "host", "realm", 3).run();
        assertEquals(Arrays.asList(
                "onReceivedLoginRequest", Arrays.asList(client, view, "realm", "account", "args"),
                "onReceivedHttpAuthRequest", Arrays.asList(client, view, null, "host", "realm")), received);

        received.clear();
        WebViewClientProxy unknown = new WebViewClientProxy(new WebViewClientApi(registrar));
        // An unregistered client makes both kinds send nothing to Dart.
        new PostedTask(unknown, view, "realm", "account", "args", 2).run();
        new PostedTask(unknown, view, null, "host", "realm", 3).run();
        assertTrue(received.isEmpty());
    }
}
