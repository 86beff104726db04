// Stand-in for Sentry Android's shake-to-report feedback integration under the name this build gives it
// (not in the AAR): shows the AAR's user feedback dialog on an activity.
package io.sentry.android.core;

import android.app.Activity;

public final class h2_2 {
    public void a(Activity activity) {
        new SentryUserFeedbackDialog.Builder(activity).create().show();
    }
}
