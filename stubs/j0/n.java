// Stand-in for a Sentry Android helper under the name this build gives it: k unregisters an app state
// listener from the AAR's AppState.
package j0;

import io.sentry.android.core.AppState;

public final class n {
    public static void k(AppState.AppStateListener listener) {
        AppState.getInstance().removeAppStateListener(listener);
    }
}
