/*
 * Continuation state for MainActivity.awaitVpnService: on resume it stores the delivered result,
 * sets the top bit of label, and calls awaitVpnService again with itself.
 */
package app.vpn;

import com.torletra.skyline.MainActivity;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MainActivityContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final MainActivity activity;

    public MainActivityContinuation(MainActivity activity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= 0x80000000;
        return activity.awaitVpnService(this);
    }
}
