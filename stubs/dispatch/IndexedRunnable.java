// Stand-in for the Play services connection manager's posted runnables (internal za* classes in the gms AARs):
// kind 9 hands a connection failure to the connection of the notifier's API key, when the manager still has one.
package dispatch;

import app.connection.ClientConnection;
import app.connection.ClientManager;
import app.connection.ConnectionFailureNotifier;

import com.google.android.gms.common.ConnectionResult;

public final class IndexedRunnable implements Runnable {

    public final Object target;
    public final Object argument;
    public final int kind;

    public IndexedRunnable(Object target, Object argument, int kind, boolean unused) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9:
                ConnectionFailureNotifier notifier = (ConnectionFailureNotifier) target;
                ClientConnection connection = (ClientConnection) ((ClientManager) notifier.manager).clients.get(notifier.apiKey);
                if (connection != null) {
                    connection.onConnectionFailed((ConnectionResult) argument, null);
                }
                return;
        }
    }
}
