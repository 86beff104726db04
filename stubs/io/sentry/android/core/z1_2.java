// Stand-in for Sentry Android's shake listener under the name this build gives it (not in the AAR).
package io.sentry.android.core;

public interface z1_2 {
    /** Called on a shake. */
    void c();
}
