/*
 * Base for connection handlers that also take Google API client connection callbacks and failures,
 * holding a ConnectionFailureNotifier.
 */
package app.connection;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class ConnectionBase extends com.google.android.gms.internal.play_billing.f_2 implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    protected ConnectionBase() {

        super(null, 0);

    }

    public ConnectionFailureNotifier notifier;
}
