// Stand-in for Sentry Android's SentryShakeDetector.Listener under this build's name (onShake() there, not c()).
package io.sentry.android.core;

public interface z1_2 {
    /** Called on a shake. */
    void c();
}
