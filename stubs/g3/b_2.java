// Stand-in for Firebase's JavaDataStorage (firebase-common 23.0.0 keeps its edit lock and store private; 21.0.0
// has none): the store and the flag that kind 4 of e6.SharedSuspendLambda uses to refuse an edit inside an edit.
package g3;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import java.util.concurrent.atomic.AtomicBoolean;

public final class b_2 {

    /** True while an edit runs. */
    public final AtomicBoolean b = new AtomicBoolean(false);
    public final DataStore<Preferences> c;

    public b_2(DataStore<Preferences> store) {
        this.c = store;
    }
}
