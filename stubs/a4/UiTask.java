// Stand-in for a Sentry Android lambda (the AAR's lambdas are private methods):
// kind 13 is FeedbackShakeIntegration's, showing the AAR's user feedback dialog on the activity. It is run on the
// activity's UI thread.
package a4;

import android.app.Activity;

import io.sentry.android.core.SentryUserFeedbackDialog;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public UiTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        new SentryUserFeedbackDialog.Builder((Activity) this.second).create().show();
    }
}
