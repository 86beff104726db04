/*
 * Packs up to five untyped arguments and a kind code into one Runnable, so that different jobs can
 * be posted through a single type. run casts the slots for the chosen kind and does one of four
 * jobs. It can snapshot a view hierarchy and hand it back through an AtomicReference and a latch.
 * It can initialize a Firebase app and report through a TaskCompletionSource. It can also forward
 * a WebView login or HTTP auth callback over a Flutter message channel. All fields are final and
 * set once, so each instance does one job.
 */
package io.sentry.android.core;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import channels.MessageChannel;
import kotlin.collections.CollectionsKt;
import errors.ErrorFactory;
import firebaseapp.AppInstance;
import firebaseapp.AppOptions;
import firebasecore.AppInitRunnable;
import firebasecore.CoreHostHandler;
import firebasecore.CoreOptionsMessage;
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;
import io.sentry.ILogger;
import io.sentry.SentryLevel;
import messaging.ChannelCodec;
import messaging.MessageSender;
import pigeon.ApiRegistrar;
import replies.ReplyCallback;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import webview.ProxyInstanceRegistry;
import webview.ReplyHandler;
import webview.WebViewClientApi;
import webview.WebViewClientProxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each slot is cast to a different type depending on kind, so callers must pass arguments in the
 * order the matching case reads them. A mismatch fails with ClassCastException only when run.
 */
public final class PostedTask implements Runnable {
   /**
    * In run, 0, 1 and 2 pick the first three cases, and every other value, including negatives,
    * falls to default.
    */
   public final int kind;
   /**
    * What each slot holds depends on kind. For example, with kind 0, arg1 is the AtomicReference
    * that receives the hierarchy and arg5 is the logger.
    */
   public final Object arg1;
   public final Object arg2;
   public final Object arg3;
   public final Object arg4;
   public final Object arg5;

   /**
    * Slot order is arg1, arg2, arg3, arg4, arg5, with the kind last. Any kind other than 0, 1 or 2 runs the HTTP
    * auth branch.
    */
   public PostedTask(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, int kind) {
      this.kind = kind;
      this.arg1 = arg1;
      this.arg2 = arg2;
      this.arg3 = arg3;
      this.arg4 = arg4;
      this.arg5 = arg5;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      Object arg5 = this.arg5;
      Object arg4 = this.arg4;
      Object arg3 = this.arg3;
      Object arg2 = this.arg2;
      Object arg1 = this.arg1;
      // The kind selects the task: view hierarchy snapshot, Firebase app setup, WebView login request or WebView HTTP auth request.
      switch (kind) {
         case 0: {
            // Kind 0 expects arg1 as the result holder, arg2 as the root view, arg3 as the view
            // type list, arg4 as the latch and arg5 as the logger.
            AtomicReference hierarchyFuture = (AtomicReference)arg1;
            View root = (View)arg2;
            List viewHierarchyTypes = (List)arg3;
            CountDownLatch countDownLatch = (CountDownLatch)arg4;
            ILogger logger = (ILogger)arg5;

            // If anything throws, the latch is not counted down, so a thread waiting on it without
            // a timeout stays blocked.
            try {
               // The snapshot is built from root and viewHierarchyTypes. An exception here skips
               // both the set and the countDown.
               io.sentry.protocol.ViewHierarchy hierarchy = ViewHierarchyEventProcessor.snapshotViewHierarchy(root, viewHierarchyTypes);
               // The hierarchy is set before countDown, so a thread returning from await on the
               // latch sees it.
               hierarchyFuture.set(hierarchy);
               countDownLatch.countDown();
            } catch (Throwable e) {
               // The error is logged and not rethrown, and hierarchyFuture keeps whatever value it
               // held before.
               logger.log(SentryLevel.ERROR, "Failed to process view hierarchy.", e);
            }
            return;
         }
         case 1: {
            // Kind 1 expects arg1 as the application context, arg2 as the options message, arg3 as
            // the app name, arg4 as the result source and arg5 as the host handler.
            Context appContext = (Context)arg1;
            CoreOptionsMessage options = (CoreOptionsMessage)arg2;
            String appName = (String)arg3;
            TaskCompletionSource result = (TaskCompletionSource)arg4;
            CoreHostHandler handler = (CoreHostHandler)arg5;

            // The validation throws are inside the try, so they reach the caller through result
            // rather than escaping the runnable.
            try {
               // A null context is rejected before options is read, so a null options with a null
               // context still fails with the context error.
               if (appContext == null) {
                  throw new IllegalStateException("FlutterFirebaseCorePlugin is not attached to an engine");
               }

               String apiKey = options.apiKey;
               // TextUtils.isEmpty treats null and "" alike, so both are rejected.
               if (TextUtils.isEmpty(apiKey)) {
                  throw new IllegalArgumentException("ApiKey must be set.");
               }

               String applicationId = options.applicationId;
               if (TextUtils.isEmpty(applicationId)) {
                  throw new IllegalArgumentException("ApplicationId must be set.");
               }

               String databaseUrl = options.databaseUrl;
               String gcmSenderId = options.gcmSenderId;
               String storageBucket = options.storageBucket;
               String projectId = options.projectId;
               String measurementId = options.measurementId;
               // databaseUrl, measurementId, gcmSenderId, projectId and storageBucket are passed
               // on without checks and may be null. The seventh argument is always null.
               AppOptions optionsBuilder = new AppOptions(applicationId, apiKey, databaseUrl, measurementId, gcmSenderId, projectId, null, storageBucket);

               // This prepares a Looper for the current thread if it has none. A second call on
               // the same thread throws, and that is ignored.
               try {
                  Looper.prepare();
               } catch (Exception ignored) {
               }

               // The auth domain is stored under appName before initialization. A null value
               // leaves any earlier entry for that name unchanged.
               String customAuthDomain = options.authDomain;
               if (customAuthDomain != null) {
                  Map<String, String> authDomains = FlutterFirebasePlugin.customAuthDomain;
                  authDomains.put(appName, customAuthDomain);
               }

               // Initialization comes after the auth domain is stored, so the map already holds
               // the entry for appName by then.
               AppInstance app = AppInstance.initialize(appContext, optionsBuilder, appName);
               TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
               // The init work runs on the shared cached pool with its own completion source, and
               // handler is passed along to it.
               FlutterFirebasePlugin.cachedThreadPool.execute(new AppInitRunnable(app, taskCompletionSource, handler));
               // This blocks until the init runnable on the cached pool completes the task.
               // Anything thrown while waiting goes to result.setException.
               result.setResult(Tasks.await(taskCompletionSource.getTask()));
            } catch (Exception e) {
               // Only Exception subclasses are caught here. An Error thrown in this block leaves
               // run, and result is not completed by this task.
               result.setException(e);
            }
            return;
         }
         case 2: {
            // Kind 2 expects arg1 as the proxy, arg2 as the WebView, arg3 as the realm, arg4 as
            // the account and arg5 as args, all sent as they are.
            WebViewClientProxy pigeonInstance = (WebViewClientProxy)arg1;
            WebView view = (WebView)arg2;
            String realm = (String)arg3;
            String account = (String)arg4;
            String args = (String)arg5;
            WebViewClientApi api = pigeonInstance.api;
            ReplyCallback reply = new ReplyCallback(15);
            ApiRegistrar registrar = api.registrar;
            // The callback is sent only while the proxy is still in the instance manager.
            // Otherwise an error object is created and no message goes out.
            if (!((ProxyInstanceRegistry)registrar.instanceManager).contains(pigeonInstance)) {
               ErrorFactory.create("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "");
            } else {
               MessageSender messenger = (MessageSender)registrar.messenger;
               ChannelCodec codec = registrar.getCodec();
               // The channel name must match the Dart side exactly, or the message is never
               // handled.
               MessageChannel channel = new MessageChannel(
                  messenger,
                  "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest",
                  codec,
                  null
               );
               // List order is the positional argument order the receiving side decodes.
               channel.send(CollectionsKt.listOf(pigeonInstance, view, realm, account, args), new ReplyHandler(4, reply));
            }
            // This case breaks instead of returning. Nothing follows the switch, so the effect is
            // the same.
            break;
         }
         default: {
            // Default expects arg1 as the proxy, arg2 as the WebView, arg3 as the HttpAuthHandler,
            // arg4 as the host and arg5 as the realm. Realm sits in arg5 here but in arg3 for kind
            // 2.
            WebViewClientProxy pigeonInstance = (WebViewClientProxy)arg1;
            WebView view = (WebView)arg2;
            HttpAuthHandler handler = (HttpAuthHandler)arg3;
            String host = (String)arg4;
            String realm = (String)arg5;
            WebViewClientApi api = pigeonInstance.api;
            ReplyCallback reply = new ReplyCallback(15);
            ApiRegistrar registrar = api.registrar;
            // This is the same registration check as kind 2, so an unregistered proxy gets no
            // message.
            if (!((ProxyInstanceRegistry)registrar.instanceManager).contains(pigeonInstance)) {
               ErrorFactory.create(
                  "missing-instance-error",
                  "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.",
                  ""
               );
            } else {
               MessageSender messenger = (MessageSender)registrar.messenger;
               ChannelCodec codec = registrar.getCodec();
               // The channel name must match the Dart side exactly, or the message is never
               // handled.
               MessageChannel channel = new MessageChannel(
                  messenger,
                  "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                  codec,
                  null
               );
               // List order is the positional argument order the receiving side decodes.
               channel.send(CollectionsKt.listOf(pigeonInstance, view, handler, host, realm), new ReplyHandler(11, reply));
            }
         }
      }
   }
}
