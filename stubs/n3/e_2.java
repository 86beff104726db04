// Stand-in for the edit callback of Firebase's JavaDataStorage (served as a kotlin Function1; the code calls a()):
// changes the preferences being edited.
package n3;

import androidx.datastore.preferences.core.MutablePreferences;

public interface e_2 {

    void a(MutablePreferences preferences);
}
