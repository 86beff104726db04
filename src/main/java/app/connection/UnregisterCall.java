/*
 * Completes a task from an unregister step against a ClientConnection's registrations. execute
 * runs unregister, which sets the task's result to false if it is still open. Remote and runtime
 * failures are routed into the task, and a DeadObjectException also fails the task before being
 * rethrown. When they return normally, getRequiredFeatures gives null and canAutoResolve gives
 * false.
 */
package app.connection;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class UnregisterCall extends ApiCall {

    public final TaskCompletionSource completer;

    public UnregisterCall(TaskCompletionSource completer) {
        super(4);
        this.completer = completer;
    }

    @Override
    public final boolean canAutoResolve(ClientConnection connection) {
        if (connection.registrations.get(null) != null) {
            throw new ClassCastException();
        }
        return false;
    }

    @Override
    public final Feature[] getRequiredFeatures(ClientConnection connection) {
        if (connection.registrations.get(null) != null) {
            throw new ClassCastException();
        }
        return null;
    }

    @Override
    public final void failWithStatus(Status status) {
        // Always a plain ApiException, even when the status carries a resolution, unlike
        // BestEffortWriteCall.
        ApiException result = new ApiException(status);
        completer.setException(result);
    }

    @Override
    public final void failWith(Exception exception) {
        completer.setException(exception);
    }

    @Override
    public final void execute(ClientConnection connection) throws DeadObjectException {
        try {
            unregister(connection);
        }
        catch (DeadObjectException e) {
            // Unlike BestEffortWriteCall, the task is failed before the exception is rethrown, so
            // anyone waiting on it sees the dead binder too.
            failWithStatus(toStatus(e));
            throw e;
        }
        catch (RemoteException e2) {
            // The message comes from toStatus, e.g. "RemoteException: <message>".
            failWithStatus(toStatus(e2));
        }
        catch (RuntimeException e3) {
            // Runtime failures go into the task as they are, without being wrapped in a Status.
            completer.setException(e3);
        }
    }

    @Override
    public final void updateRegistration(RegistrationTracker tracker, boolean value) {
    }

    public final void unregister(ClientConnection connection) throws RemoteException {
        if (connection.registrations.remove(null) != null) {
            throw new ClassCastException();
        }
        else {
            // Completes the task with false unless it is already complete.
            completer.trySetResult(Boolean.FALSE);
        }
    }
}
