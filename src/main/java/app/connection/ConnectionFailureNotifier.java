/*
 * Reports connection and sign-in failures for one API key back to a ClientManager.
 * postConnectionFailed defers handling to the manager's handler instead of the calling thread.
 * signInFailed must run on that handler's thread, or checkHandlerThread throws. It disconnects the
 * key's client with a descriptive reason, then hands the result to its ClientConnection.
 */
package app.connection;

import android.os.Handler;

import com.google.android.gms.common.api.Api.Client;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.Preconditions;
import dispatch.IndexedRunnable;

import com.google.android.gms.common.ConnectionResult;

import java.util.Collection;

public final class ConnectionFailureNotifier {

    public Object token;

    public boolean pending;
    public Collection pendingCalls;
    public Object apiKey;
    public Object callbacks;
    public Object manager;

    public void postConnectionFailed(final ConnectionResult result) {
        // manager must hold a ClientManager; the IndexedRunnable carrying this notifier and the
        // result runs later on that manager's handler.
        Handler handler = ((ClientManager) manager).handler;
        handler.post(new IndexedRunnable(this, result, 9, false));
    }

    public void signInFailed(ConnectionResult connectionResult) {
        ClientManager clientManager = (ClientManager) this.manager;
        ClientConnection clientConnection = (ClientConnection) clientManager.clients.get((ApiKey) this.apiKey);
        // An API key with no registered connection is ignored.
        if (clientConnection != null) {
            Preconditions.checkHandlerThread(clientConnection.manager.handler);
            Client client = clientConnection.client;
            // The disconnect reason reads "onSignInFailed for <client class name> with <result>".
            StringBuilder message = new StringBuilder("onSignInFailed for ");
            message.append(client.getClass().getName());
            message.append(" with ");
            message.append(connectionResult);
            client.disconnect(message.toString());
            // Disconnecting first means the connection handles the failure with its client already
            // disconnected.
            clientConnection.onConnectionFailed(connectionResult, null);
        }
    }
}
