// Stand-in for the edit callback of Firebase's JavaDataStorage (served as a kotlin Function1; the code calls
// edit()): changes the preferences being edited.
package n3;

import androidx.datastore.preferences.core.MutablePreferences;

public interface EditCallback {

    void edit(MutablePreferences preferences);
}
