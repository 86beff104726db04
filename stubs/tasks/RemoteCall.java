// Stand-in for Play services' RegisterListenerMethod (the AARs' keeps its features private, its call protected):
// the features it needs, whether missing ones auto-resolve, and the call made with the connected client.
package tasks;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class RemoteCall {

    public final Feature[] features;
    public final boolean autoResolveMissingFeatures;

    public RemoteCall(Feature[] features, boolean autoResolveMissingFeatures) {
        this.features = features;
        this.autoResolveMissingFeatures = autoResolveMissingFeatures;
    }

    public abstract void execute(Api.Client client, TaskCompletionSource source) throws RemoteException;
}
