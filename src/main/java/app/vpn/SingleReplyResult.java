/*
 * Wraps a Flutter MethodChannel.Result for one method call. A single AtomicBoolean shared by
 * success, error and notImplemented decides, through compareAndSet, which reply reaches the
 * wrapped result. Replies racing on different threads therefore still produce one answer. Surplus
 * replies are reported by logDuplicateReply to logcat and to Sentry as warnings tagged with the
 * method name.
 */
package app.vpn;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.util.concurrent.atomic.AtomicBoolean;

// Forwards only the first reply; any later reply is logged and dropped.
public final class SingleReplyResult implements MethodChannel.Result {
    public final MethodChannel.Result result;
    public final String method;
    /**
     * Starts false. The first successful compareAndSet flips it to true, and nothing sets it back.
     */
    public final AtomicBoolean replied;

    public SingleReplyResult(MethodChannel.Result result, String method) {
        this.result = result;
        this.method = method;
        replied = new AtomicBoolean(false);
    }

    @Override
    public final void success(Object value) {
        if (replied.compareAndSet(false, true)) {
            result.success(value);
            return;
        }
        logDuplicateReply("success");
    }

    @Override
    public final void notImplemented() {
        if (replied.compareAndSet(false, true)) {
            result.notImplemented();
            return;
        }
        logDuplicateReply("notImplemented");
    }

    @Override
    public final void error(String errorCode, String message, Object details) {
        // A null errorCode throws here, before the replied check, so it neither replies nor marks
        // the result as answered.
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        if (replied.compareAndSet(false, true)) {
            result.error(errorCode, message, details);
            return;
        }
        logDuplicateReply("error/".concat(errorCode));
    }

    public final void logDuplicateReply(String reason) {
        String method = this.method;
        // The reason carries the reply kind. For example, a late E3010 error on startVpn is
        // reported as startVpn/error/E3010.
        Log.w("MainActivity", "duplicate reply dropped: " + method + "/" + reason);
        Sentry.captureMessage("[E9999] duplicate reply dropped: " + method + "/" + reason, SentryLevel.WARNING);
    }
}
