package app.vpn;

import com.torletra.skyline.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Reports activity state: mode 0 needs both the engine and the service flags, any other mode
 * only the engine flag.
 */
public final class ActivityFlagSupplier implements Function0 {
    public final int mode;
    public final MainActivity activity;

    public ActivityFlagSupplier(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Reads the fields at each call, not at construction, and is boxed as a Boolean
                // because Function0 returns Object.
                return activity.engineAttached && activity.forwardNativeErrors;
            default:
                return activity.engineAttached;
        }
    }
}
