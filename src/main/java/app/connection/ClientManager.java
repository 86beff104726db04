/*
 * Keeps the handler its work is posted to and a ConcurrentHashMap of connections by API key, so
 * lookups need no outer lock.
 */
package app.connection;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection manager: the handler its work runs on and the connection of each API key.
 */
public final class ClientManager {

    public final Handler handler;
    public final Map clients = new ConcurrentHashMap(5, 0.75f, 1);

    public ClientManager(Handler handler) {
        this.handler = handler;
    }
}
