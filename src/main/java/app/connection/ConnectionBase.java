package app.connection;

import apiclient.ConnectionFailedListener;
import apiclient.ConnectionListener;

public abstract class ConnectionBase extends com.google.android.gms.internal.play_billing.f_2 implements ConnectionListener, ConnectionFailedListener {

    protected ConnectionBase() {

        super(null, 0);

    }

    /**
     * Not set by the constructor; null until assigned.
     */
    public ConnectionFailureNotifier state;
}
