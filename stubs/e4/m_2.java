// Stand-in for Flutter's FlutterFragmentActivity (the Flutter embedding is not served). It builds
// an engine when created and has the subclass configure it (d), and clean it up (i) when
// destroyed; o registers for an activity result; H is the Flutter fragment when one is attached
// (this host builds its own engine, so none is), C.a the fragment host.
package e4;

import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.FragmentActivity;

import f4.c_2;
import p0.w;

public class m_2 extends FragmentActivity {

    public static final class Controller {
        public final Object a;

        Controller(Object a) {
            this.a = a;
        }
    }

    public l_2 H;
    public final Controller C = new Controller(new w(this));
    private c_2 flutterEngine;

    public c_2 getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new c_2();
        d(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            i(flutterEngine);
        }
        super.onDestroy();
    }

    public void d(c_2 flutterEngine) {
    }

    public void i(c_2 flutterEngine) {
    }

    public final ActivityResultLauncher o(ActivityResultContract contract, ActivityResultCallback callback) {
        return registerForActivityResult(contract, callback);
    }
}
