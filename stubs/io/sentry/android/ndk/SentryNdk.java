// Stand-in for Sentry's NDK bridge (io.sentry:sentry-android-ndk needs native libraries, which can't load
// here): init() starts the native layer once, which here means marking it started.
package io.sentry.android.ndk;

public final class SentryNdk {
    public static volatile boolean started;

    public static void init() {
        // Only marks the flag in this stub, unlike Sentry's NDK bridge, which loads and starts its
        // native library.
        started = true;
    }
}
