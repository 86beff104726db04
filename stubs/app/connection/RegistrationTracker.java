// Stand-in for the Play services connection manager's registration tracker (internal in the gms AARs):
// `completers` maps each registration's TaskCompletionSource to its flag; kind 24 is the listener that drops
// one when its task completes.
package app.connection;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegistrationTracker implements OnCompleteListener {

    public final Map completers;
    public final RegistrationTracker tracker;
    public final Object completer;
    public final int kind;

    public RegistrationTracker() {
        this.completers = new ConcurrentHashMap();
        this.tracker = null;
        this.completer = null;
        this.kind = 0;
    }

    public RegistrationTracker(RegistrationTracker tracker, Object completer, int kind, boolean unused) {
        this.completers = null;
        this.tracker = tracker;
        this.completer = completer;
        this.kind = kind;
    }

    @Override
    public final void onComplete(Task task) {
        switch (kind) {
            case 24:
                tracker.completers.remove(completer);
                return;
        }
    }
}
