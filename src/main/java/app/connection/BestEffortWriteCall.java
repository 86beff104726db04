/*
 * Wraps a RemoteCall as an ApiCall whose outcome goes into a TaskCompletionSource. The constructor
 * rejects registrations flagged to auto-resolve missing features, and canAutoResolve reads that
 * same flag back. execute runs the registration against the connection's client. Only a
 * DeadObjectException escapes; other remote and runtime failures fail the task. updateRegistration
 * records the completer in the tracker and attaches a listener to its task.
 */
package app.connection;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;
import com.google.android.gms.tasks.TaskCompletionSource;
import tasks.RemoteCall;

public final class BestEffortWriteCall extends ApiCall {

    public final TaskCompletionSource completer;
    public final RemoteCall registration;
    public final StatusExceptionMapper callback;

    public BestEffortWriteCall(RemoteCall registration, TaskCompletionSource completer, StatusExceptionMapper callback) {
        super(2);
        this.completer = completer;
        // Checked at construction, so a best-effort call never carries the auto-resolve flag that
        // canAutoResolve returns.
        if (registration.autoResolveMissingFeatures) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
        this.registration = registration;
        this.callback = callback;
    }

    @Override
    public final boolean canAutoResolve(ClientConnection connection) {
        return registration.autoResolveMissingFeatures;
    }

    @Override
    public final Feature[] getRequiredFeatures(ClientConnection connection) {
        return registration.features;
    }

    @Override
    public final void failWithStatus(Status status) {
        // When the status has a resolution, the task fails with a ResolvableApiException; otherwise
        // it fails with a plain ApiException.
        ApiException result = (status.getResolution() != null) ? new ResolvableApiException(status)
                : new ApiException(status);
        completer.setException(result);
    }

    @Override
    public final void failWith(Exception exception) {
        completer.setException(exception);
    }

    @Override
    public final void execute(ClientConnection connection) throws DeadObjectException {
        try {
            // completer is handed to the registration so it can set the task's result; this method
            // only deals with exceptions thrown out of it.
            registration.execute(connection.client, completer);
        }
        catch (DeadObjectException e) {
            // Rethrown without failing the task, leaving the dead connection to the caller of
            // execute.
            throw e;
        }
        catch (RemoteException e) {
            // toStatus builds a status with no resolution, so failWithStatus turns it into a plain
            // ApiException rather than a ResolvableApiException.
            failWithStatus(toStatus(e));
        }
        catch (RuntimeException e2) {
            completer.setException(e2);
        }
    }

    @Override
    public final void updateRegistration(RegistrationTracker tracker, final boolean value) {
        // The completer is stored under itself with the given flag before the listener is
        // attached, so the entry already exists whenever the listener runs.
        tracker.completers.put(completer, Boolean.valueOf(value));
        RegistrationTracker removal = new RegistrationTracker(tracker, completer, 24, false);
        completer.getTask().addOnCompleteListener(removal);
    }
}
