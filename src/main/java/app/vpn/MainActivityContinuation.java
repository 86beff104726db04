package app.vpn;

import com.torletra.skyline.MainActivity;
import continuations.ContinuationImpl;

public final class MainActivityContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final MainActivity activity;

    public MainActivityContinuation(MainActivity activity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) throws CodedException {
        this.result = result;
        // Sets the sign bit of label so awaitVpnService treats this as a resumption of this
        // continuation, not a fresh call.
        label |= 0x80000000;
        return MainActivity.awaitVpnService(activity, this);
    }
}
