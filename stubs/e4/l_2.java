// Stand-in for Flutter's FlutterFragment (the Flutter embedding is not served): e0.g says whether
// the fragment's engine came from its host, which then registers the plugins itself.
package e4;

import androidx.fragment.app.Fragment;

public class l_2 extends Fragment {

    public static final class Delegate {
        public boolean g;
    }

    public final Delegate e0 = new Delegate();
}
