/*
 * Defines the shared contract for a call run against a ClientConnection. Each subclass reports the
 * features it needs and whether missing ones may be auto-resolved. It also says how to run against
 * the connection, how to fail its result, and how to record itself with a RegistrationTracker.
 * toStatus turns a RemoteException into a failure Status for failWithStatus.
 */
package app.connection;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

public abstract class ApiCall {
    
    /**
     * Fixed per subclass through the constructor: BestEffortWriteCall passes 2 and UnregisterCall
     * passes 4.
     */
    public final int kind;

    public ApiCall(int kind) {
        this.kind = kind;
    }

    public abstract Feature[] getRequiredFeatures(ClientConnection connection);

    public abstract boolean canAutoResolve(ClientConnection connection);

    public abstract void failWithStatus(Status status);

    public abstract void failWith(Exception exception);

    /**
     * The shown subclasses let only DeadObjectException escape; other RemoteExceptions and
     * RuntimeExceptions go into the call's own task.
     */
    public abstract void execute(ClientConnection connection) throws DeadObjectException;

    public abstract void updateRegistration(RegistrationTracker tracker, boolean value);

    /**
     * The message is the exception's simple class name, a colon and its localized message, e.g. a
     * RemoteException with message "gone" gives "RemoteException: gone"; a null message is
     * appended as the text null.
     */
    public static Status toStatus(RemoteException remoteException) {
        String simpleName = remoteException.getClass().getSimpleName();
        String localizedMessage = remoteException.getLocalizedMessage();
        StringBuilder message = new StringBuilder(simpleName);
        message.append(": ");
        message.append(localizedMessage);
        return new Status(19, message.toString(), null);
    }
}
