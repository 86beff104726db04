package app.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

/**
 * 有序广播的回执 receiver: 主进程未确认 (result code 不是 -1) 时, 把错误写入待处理队列。
 */
public final class NativeErrorRetryReceiver extends BroadcastReceiver {
    public final String code;
    public final Context context;
    public final String message;
    public final String level;
    public final HashMap extras;
    public final String process;

    public NativeErrorRetryReceiver(Context context, String code, String message, String level, String process, HashMap extras) {
        super();
        this.code = code;
        this.context = context;
        this.message = message;
        this.level = level;
        this.extras = extras;
        this.process = process;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Only an acknowledged broadcast skips queuing.
        if (getResultCode() == Activity.RESULT_OK) {
            return;
        }
        Log.i("NativeErrorBridge", "main process did not ack " + code + ", queued for later drain");
        // Uses the Context captured at construction, not the one passed to onReceive. Extras are
        // passed before process, the reverse of the constructor order.
        PendingNativeErrors.appendError(this.context, code, message, level, extras, process);
    }
}
