/*
 * Holds what one API client needs while it connects: the owning manager, its registrations and a
 * queue of waiting calls. onConnectionFailed empties that queue, so no call is left waiting after
 * a failure.
 */
package app.connection;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * One client's connection in the manager: the client, its registrations by listener key and the
 * calls waiting for it.
 */
public final class ClientConnection {

    public final ClientManager manager;
    public final Api.Client client;
    public final Map registrations = new HashMap();
    /**
     * A LinkedList queue, so calls are failed in the order they were added.
     */
    public final Queue queue = new LinkedList();

    public ClientConnection(ClientManager manager, Api.Client client) {
        this.manager = manager;
        this.client = client;
    }

    /**
     * Fails every waiting call, with the exception when one is given, else with a status that
     * carries the result.
     */
    public final void onConnectionFailed(ConnectionResult result, Exception exception) {
        // One Status is built up front and shared by every call that is failed without an
        // exception.
        Status status = new Status(result, "Connection failed");
        while (!queue.isEmpty()) {
            ApiCall call = (ApiCall) queue.remove();
            if (exception != null) {
                call.failWith(exception);
            } else {
                call.failWithStatus(status);
            }
        }
    }
}
