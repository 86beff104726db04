// Stand-in for Firebase's JavaDataStorage (firebase-common 23.0.0 keeps its edit lock and store private; 21.0.0
// has none): the store and the flag that kind 4 of e6.SharedSuspendLambda uses to refuse an edit inside an edit.
package g3;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import java.util.concurrent.atomic.AtomicBoolean;

public final class JavaDataStorage {

    /** True while an edit runs. */
    public final AtomicBoolean editLock = new AtomicBoolean(false);
    public final DataStore<Preferences> dataStore;

    public JavaDataStorage(DataStore<Preferences> dataStore) {
        this.dataStore = dataStore;
    }
}
