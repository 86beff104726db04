// Stand-in for Flutter's FlutterFragment (the Flutter embedding is not served):
// isFlutterEngineInjected says whether the fragment's engine came from its host, which then
// registers the plugins itself.
package io.flutter.embedding.android;

import androidx.fragment.app.Fragment;

public class FlutterFragment extends Fragment {

    private boolean flutterEngineInjected;

    /**
     * Always false, since nothing here sets the flag.
     */
    public boolean isFlutterEngineInjected() {
        return flutterEngineInjected;
    }
}
