// Stand-in for the edit callback of the g3.b_2 storage (not served): changes the preferences being edited.
package n3;

import androidx.datastore.preferences.core.MutablePreferences;

public interface e_2 {

    void a(MutablePreferences preferences);
}
