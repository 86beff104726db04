// Stand-in for Flutter's FlutterFragmentActivity (the Flutter embedding is not served). It builds
// an engine when created and has the subclass configure it (configureFlutterEngine), and clean it
// up (cleanUpFlutterEngine) when destroyed; flutterFragment is the Flutter fragment when one is
// attached (this host builds its own engine, so none is).
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {

    protected FlutterFragment flutterFragment;
    private FlutterEngine flutterEngine;

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
        }
        super.onDestroy();
    }

    /**
     * Empty here. FlutterFragmentActivity's default registers the generated plugins unless the
     * fragment's engine was injected.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
