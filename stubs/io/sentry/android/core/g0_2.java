// Stand-in for Sentry Android's app state listener under the names this build gives it: a() on foreground,
// d() on background, so an implementer can be registered with the AAR's AppState.
package io.sentry.android.core;

public interface g0_2 extends AppState.AppStateListener {
    void a();

    void d();

    @Override
    default void onForeground() {
        a();
    }

    @Override
    default void onBackground() {
        d();
    }
}
