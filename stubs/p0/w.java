// Stand-in for the fragment host of Flutter's fragment activity (the Flutter embedding is not
// served): n finds the activity's fragments by tag.
package p0;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class w {

    public static final class Fragments {
        private final FragmentActivity activity;

        Fragments(FragmentActivity activity) {
            this.activity = activity;
        }

        public Fragment D(String tag) {
            return activity.getSupportFragmentManager().findFragmentByTag(tag);
        }
    }

    public final Fragments n;

    public w(FragmentActivity activity) {
        this.n = new Fragments(activity);
    }
}
