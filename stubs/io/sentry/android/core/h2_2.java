// Stand-in for Sentry Android's FeedbackShakeIntegration under this build's name (the AAR's has no a(Activity)):
// shows the AAR's user feedback dialog on an activity.
package io.sentry.android.core;

import android.app.Activity;

public final class h2_2 {
    public void a(Activity activity) {
        new SentryUserFeedbackDialog.Builder(activity).create().show();
    }
}
