// Stand-in for the Play services connection manager's posted runnables (internal za* classes in the gms AARs):
// kind 9 hands a connection failure to the connection of the notifier's API key, when the manager still has one.
package dispatch;

import app.connection.ClientConnection;
import app.connection.ClientManager;
import app.connection.ConnectionFailureNotifier;

import com.google.android.gms.common.ConnectionResult;

public final class IndexedRunnable implements Runnable {

    public final Object a;
    public final Object b;
    public final int kind;

    public IndexedRunnable(Object a, Object b, int kind, boolean d) {
        this.a = a;
        this.b = b;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9:
                ConnectionFailureNotifier notifier = (ConnectionFailureNotifier) a;
                ClientConnection connection = (ClientConnection) ((ClientManager) notifier.manager).clients.get(notifier.apiKey);
                if (connection != null) {
                    connection.onConnectionFailed((ConnectionResult) b, null);
                }
                return;
        }
    }
}
