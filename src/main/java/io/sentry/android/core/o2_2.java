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
import com.google.android.gms.tasks.Task;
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
 * Each slot is cast to a different type depending on a_4, so callers must pass arguments in the
 * order the matching case reads them. A mismatch fails with ClassCastException only when run.
 */
public final class o2_2 implements Runnable {
   public final int a_4;
   public final Object b;
   public final Object l;
   public final Object m;
   public final Object n;
   public final Object o;

   /**
    * Slot order is b, l, m, n, o, with the kind last. Any kind other than 0, 1 or 2 runs the HTTP
    * auth branch.
    */
   public o2_2(Object convertedRequests, Object capture, Object convertedCaptureRequests, Object failure, Object listenerSet, int kind) {
      this.a_4 = kind;
      this.b = convertedRequests;
      this.l = capture;
      this.m = convertedCaptureRequests;
      this.n = failure;
      this.o = listenerSet;
   }

   @Override
   public final void run() {
      int kind = this.a_4;
      Object listenerSet = this.o;
      Object failure = this.n;
      Object convertedCaptureRequests = this.m;
      Object capture = this.l;
      Object convertedRequests = this.b;
      // The kind selects the task: view hierarchy capture, Firebase app setup, WebView login request or WebView HTTP auth request.
      switch (kind) {
         case 0: {
            AtomicReference hierarchyFuture = (AtomicReference)convertedRequests;
            View root = (View)capture;
            List viewHierarchyTypes = (List)convertedCaptureRequests;
            CountDownLatch countDownLatch = (CountDownLatch)failure;
            ILogger logger = (ILogger)listenerSet;

            // If anything throws, the latch is not counted down, so a thread waiting on it without
            // a timeout stays blocked.
            try {
               io.sentry.protocol.ViewHierarchy hierarchy = ViewHierarchyEventProcessor.snapshotViewHierarchy(root, viewHierarchyTypes);
               // The hierarchy is set before countDown, so a thread returning from await on the
               // latch sees it.
               hierarchyFuture.set(hierarchy);
               countDownLatch.countDown();
            } catch (Throwable e) {
               logger.log(SentryLevel.ERROR, "Failed to process view hierarchy.", e);
            }
            return;
         }
         case 1: {
            Context appContext = (Context)convertedRequests;
            CoreOptionsMessage options = (CoreOptionsMessage)capture;
            String appName = (String)convertedCaptureRequests;
            TaskCompletionSource result = (TaskCompletionSource)failure;
            CoreHostHandler handler = (CoreHostHandler)listenerSet;

            // The validation throws are inside the try, so they reach the caller through result
            // rather than escaping the runnable.
            try {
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

               AppInstance app = AppInstance.initialize(appContext, optionsBuilder, appName);
               TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
               FlutterFirebasePlugin.cachedThreadPool.execute(new AppInitRunnable(app, taskCompletionSource, handler));
               Task task = taskCompletionSource.getTask();
               // This blocks until the init runnable on the cached pool completes the task.
               // Anything thrown while waiting goes to result.setException.
               result.setResult(Tasks.await(task));
            } catch (Exception e) {
               result.setException(e);
            }
            return;
         }
         case 2: {
            WebViewClientProxy pigeonInstance = (WebViewClientProxy)convertedRequests;
            WebView view = (WebView)capture;
            String realm = (String)convertedCaptureRequests;
            String account = (String)failure;
            String args = (String)listenerSet;
            WebViewClientApi instanceManager = pigeonInstance.api;
            ReplyCallback reply = new ReplyCallback(15);
            ApiRegistrar binaryMessenger = instanceManager.registrar;
            if (!((ProxyInstanceRegistry)binaryMessenger.instanceManager).contains(pigeonInstance)) {
               ErrorFactory.create("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "");
            } else {
               MessageSender b = (MessageSender)binaryMessenger.messenger;
               ChannelCodec codec = binaryMessenger.getCodec();
               // The channel name must match the Dart side exactly, or the message is never
               // handled.
               MessageChannel channel = new MessageChannel(
                  b,
                  "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest",
                  codec,
                  null
               );
               // List order is the positional argument order the receiving side decodes.
               channel.send(CollectionsKt.listOf(pigeonInstance, view, realm, account, args), new ReplyHandler(4, reply));
            }
            break;
         }
         default: {
            WebViewClientProxy pigeonInstance = (WebViewClientProxy)convertedRequests;
            WebView view = (WebView)capture;
            HttpAuthHandler handler = (HttpAuthHandler)convertedCaptureRequests;
            String host = (String)failure;
            String realm = (String)listenerSet;
            WebViewClientApi instanceManager = pigeonInstance.api;
            ReplyCallback reply = new ReplyCallback(15);
            ApiRegistrar binaryMessenger = instanceManager.registrar;
            if (!((ProxyInstanceRegistry)binaryMessenger.instanceManager).contains(pigeonInstance)) {
               ErrorFactory.create(
                  "missing-instance-error",
                  "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.",
                  ""
               );
            } else {
               MessageSender b = (MessageSender)binaryMessenger.messenger;
               ChannelCodec codec = binaryMessenger.getCodec();
               // The channel name must match the Dart side exactly, or the message is never
               // handled.
               MessageChannel channel = new MessageChannel(
                  b,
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
