// Stand-in for Firebase's FirebaseApp (firebase-common 21.0.0's starts by initializeApp, not initialize): apps are
// kept by name, one per name.
package firebaseapp;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AppInstance {

    private static final Map<String, AppInstance> apps = new HashMap<>();

    public final AppOptions options;
    public final String name;

    private AppInstance(AppOptions options, String name) {
        this.options = options;
        this.name = name;
    }

    public static AppInstance initialize(Context context, AppOptions options, String name) {
        synchronized (apps) {
            // The name is used as given. FirebaseApp trims it first, so " a" and "a" clash there.
            if (apps.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            AppInstance app = new AppInstance(options, name);
            apps.put(name, app);
            return app;
        }
    }
}
