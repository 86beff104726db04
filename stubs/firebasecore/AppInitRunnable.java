// Stand-in for the Firebase core Flutter plugin's init step (not served): completes the task with the
// handler's answer for the app, or with its failure.
package firebasecore;

import com.google.android.gms.tasks.TaskCompletionSource;

import firebaseapp.AppInstance;

public final class AppInitRunnable implements Runnable {

    public final AppInstance app;
    public final TaskCompletionSource source;
    public final CoreHostHandler handler;

    public AppInitRunnable(AppInstance app, TaskCompletionSource source, CoreHostHandler handler) {
        this.app = app;
        this.source = source;
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            this.source.setResult(this.handler.appToResponse(this.app));
        } catch (Exception e) {
            this.source.setException(e);
        }
    }
}
