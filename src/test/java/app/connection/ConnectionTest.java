/*
 * Robolectric tests for the connection helpers: ApiCall.toStatus, BestEffortWriteCall,
 * UnregisterCall, ConnectionFailureNotifier and BridgeBroadcastReceiver. Every call is built from
 * a stub RemoteCall whose execute either throws a chosen exception or completes its source with
 * the client. All calls run against one ClientConnection whose Api.Client is a proxy that records
 * disconnect messages. The ClientManager's Handler is on the main looper, so tests idle that
 * looper when posted work has to run, and check that it is not idle when work has to stay pending.
 */
package app.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.TaskCompletionSource;


import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tasks.RemoteCall;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Holds the argument of each disconnect call made on the proxy client, in call order.
     */
    private final List<Object> disconnects = new ArrayList<>();
    /**
     * Every proxied method returns null; only disconnect has a side effect.
     */
    private final Api.Client client = (Api.Client) Proxy.newProxyInstance(Api.Client.class.getClassLoader(),
            new Class<?>[]{Api.Client.class}, (proxy, method, args) -> {
                if (method.getName().equals("disconnect")) disconnects.add(args[0]);
                return null;
            });
    /**
     * Posting to the main looper lets each test decide when the manager's work runs.
     */
    private final ClientManager manager = new ClientManager(new Handler(Looper.getMainLooper()));
    private final ClientConnection connection = new ClientConnection(manager, client);

    /**
     * The error argument decides what execute does: a RemoteException is thrown as a checked
     * exception, any other non-null error is cast to RuntimeException and thrown, and null
     * completes the source with the client itself.
     */
    private static RemoteCall registration(Feature[] features, boolean autoResolve, Exception error) {
        return new RemoteCall(features, autoResolve) {
            @Override
            public void execute(Api.Client client, TaskCompletionSource source) throws RemoteException {
                if (error instanceof RemoteException) throw (RemoteException) error;
                if (error != null) throw (RuntimeException) error;
                source.setResult(client);
            }
        };
    }

    /**
     * A write around a registration with no features and no auto-resolve; its last argument is
     * always null in these tests.
     */
    private BestEffortWriteCall write(Exception error, TaskCompletionSource source) {
        return new BestEffortWriteCall(registration(null, false, error), source, null);
    }

    @Test
    public void toStatusNamesTheException() {
        // Code 19, and a message made of the simple class name, a colon, a space and the
        // exception's message.
        Status status = ApiCall.toStatus(new RemoteException("boom"));
        assertEquals(19, status.getStatusCode());
        assertEquals("RemoteException: boom", status.getStatusMessage());
    }

    @Test
    public void bestEffortWriteRefusesAutoResolveAndTakesFeaturesFromRegistration() {
        Feature[] features = {new Feature("f", 1L)};
        // Auto-resolve set on the registration must be refused when the write is built.
        assertThrows(IllegalArgumentException.class,
                () -> new BestEffortWriteCall(registration(features, true, null), new TaskCompletionSource(), null));
        BestEffortWriteCall call = new BestEffortWriteCall(registration(features, false, null), new TaskCompletionSource(), null);
        // The features come back as the registration's own array instance, not a copy.
        assertSame(features, call.getRequiredFeatures(connection));
        assertFalse(call.canAutoResolve(connection));
    }

    @Test
    public void bestEffortWriteFailsResolvableOnlyWithResolution() {
        TaskCompletionSource plain = new TaskCompletionSource();
        TaskCompletionSource resolvable = new TaskCompletionSource();
        // Status 8 carries no resolution, so the task should fail with a plain ApiException.
        write(null, plain).failWithStatus(new Status(8));
        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Status 6 with a resolution should turn into a ResolvableApiException that carries this
        // exact PendingIntent.
        write(null, resolvable).failWithStatus(new Status(6, "resolve", resolution));
        // The exact class is compared so that a ResolvableApiException, which is a subclass, would
        // fail the check.
        assertEquals(ApiException.class, plain.getTask().getException().getClass());
        assertSame(resolution, ((ResolvableApiException) resolvable.getTask().getException()).getResolution());
    }

    @Test
    public void bestEffortWriteExecute() throws Exception {
        TaskCompletionSource ok = new TaskCompletionSource();
        // No error, so the registration completes the task with the client.
        write(null, ok).execute(connection);
        assertSame(client, ok.getTask().getResult());
        // DeadObjectException is a RemoteException, yet it must escape from execute instead of
        // failing the task.
        assertThrows(DeadObjectException.class, () -> write(new DeadObjectException(), new TaskCompletionSource()).execute(connection));
        TaskCompletionSource remote = new TaskCompletionSource();
        // Any other RemoteException fails the task with an ApiException whose message has the
        // toStatus form.
        write(new RemoteException("down"), remote).execute(connection);
        assertEquals("RemoteException: down", ((ApiException) remote.getTask().getException()).getStatus().getStatusMessage());
        TaskCompletionSource runtime = new TaskCompletionSource();
        IllegalStateException error = new IllegalStateException();
        // A runtime exception fails the task with that same instance, unwrapped.
        write(error, runtime).execute(connection);
        assertSame(error, runtime.getTask().getException());
    }

    @Test
    public void bestEffortWriteTracksRegistrationUntilItsTaskCompletes() {
        TaskCompletionSource source = new TaskCompletionSource();
        RegistrationTracker tracker = new RegistrationTracker();
        // Passing true records the source in the tracker, under the source itself, with the value
        // TRUE.
        write(null, source).updateRegistration(tracker, true);
        assertEquals(Boolean.TRUE, tracker.completers.get(source));
        source.setResult(null);
        // The entry goes away only once the main looper has run, hence the idle before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.completers.isEmpty());
    }

    @Test
    public void unregisterCompletesWithFalseOnce() throws Exception {
        TaskCompletionSource source = new TaskCompletionSource();
        UnregisterCall call = new UnregisterCall(source);
        assertFalse(call.canAutoResolve(connection));
        assertNull(call.getRequiredFeatures(connection));
        // With no registrations, execute completes the source with FALSE.
        call.execute(connection);
        assertEquals(Boolean.FALSE, source.getTask().getResult());
        TaskCompletionSource done = new TaskCompletionSource();
        done.setResult(Boolean.TRUE);
        // The source is already complete with TRUE; TaskCompletionSource.setResult would throw on
        // a completed task, so unregister has to leave it as it is.
        new UnregisterCall(done).unregister(connection);
        assertEquals(Boolean.TRUE, done.getTask().getResult());
    }

    @Test
    public void unregisterRefusesRegistrationUnderNullKey() throws Exception {
        // A registration under a null key makes every lookup fail with ClassCastException; execute
        // reports the failure through the task instead of throwing.
        connection.registrations.put(null, "listener");
        TaskCompletionSource source = new TaskCompletionSource();
        UnregisterCall call = new UnregisterCall(source);
        assertThrows(ClassCastException.class, () -> call.canAutoResolve(connection));
        assertThrows(ClassCastException.class, () -> call.getRequiredFeatures(connection));
        call.execute(connection);
        assertTrue(source.getTask().getException() instanceof ClassCastException);
    }

    /**
     * Puts the connection into the manager under a shared ApiKey named "a", queues one
     * UnregisterCall on it and points a new notifier at both; the queued source shows whether the
     * queue was failed.
     */
    private ConnectionFailureNotifier notifier(TaskCompletionSource queued) {
        ApiKey key = ApiKey.getSharedApiKey(null, null, "a");
        manager.clients.put(key, connection);
        connection.queue.add(new UnregisterCall(queued));
        ConnectionFailureNotifier notifier = new ConnectionFailureNotifier();
        notifier.manager = manager;
        notifier.apiKey = key;
        return notifier;
    }

    @Test
    public void postConnectionFailedLeavesTheFailureToTheManagersHandler() {
        TaskCompletionSource queued = new TaskCompletionSource();
        // SERVICE_MISSING is only posted to the manager's handler, so without idling the queued
        // call stays pending and a message is left waiting.
        notifier(queued).postConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        assertFalse(queued.getTask().isComplete());
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void signInFailedDisconnectsOnlyARegisteredClient() {
        TaskCompletionSource queued = new TaskCompletionSource();
        ConnectionFailureNotifier notifier = notifier(queued);
        ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_FAILED);
        // SIGN_IN_FAILED disconnects the client with a message naming the client's class and the
        // result, and fails the queued call with an ApiException.
        notifier.signInFailed(result);
        assertEquals(Arrays.asList("onSignInFailed for " + client.getClass().getName() + " with " + result), disconnects);
        assertTrue(queued.getTask().getException() instanceof ApiException);
        // A key with no registered connection, so the second failure must not disconnect anything.
        notifier.apiKey = ApiKey.getSharedApiKey(null, null, "b");
        notifier.signInFailed(result);
        assertEquals(1, disconnects.size());
    }

    @Test
    public void kindZeroReceiverReactsOnlyToPlayServicesPackage() {
        BridgeBroadcastReceiver receiver = new BridgeBroadcastReceiver(new RegistrationTracker());
        Context context = RuntimeEnvironment.getApplication();
        // An intent with no data and one for "gmsx" are ignored, which shows the package has to
        // match exactly and not only by prefix.
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED));
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.gmsx")));
        Intent playServices = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.gms"));
        // Only the exact com.google.android.gms package gets past the filter, seen here as the
        // NullPointerException its handling raises with this setup.
        assertThrows(NullPointerException.class, () -> receiver.onReceive(context, playServices));
    }
}
