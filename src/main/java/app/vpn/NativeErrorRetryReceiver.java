package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

/**
 * 有序广播的回执 receiver: 主进程未确认 (result code 不是 -1) 时, 把错误写入待处理队列。
 */
public final class NativeErrorRetryReceiver extends BroadcastReceiver {
    public final String ackName;
    public final Context context;
    public final String errorCode;
    public final String errorMessage;
    public final HashMap extras;
    public final String stackTrace;

    public NativeErrorRetryReceiver(Context context, String str, String str2, String str3, String str4, HashMap hashMap) {
        super();
        this.ackName = str;
        this.context = context;
        this.errorCode = str2;
        this.errorMessage = str3;
        this.extras = hashMap;
        this.stackTrace = str4;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // -1 is Activity.RESULT_OK. Only an acknowledged broadcast skips queuing.
        if (getResultCode() == -1) {
            return;
        }
        Log.i("NativeErrorBridge", "main process did not ack " + ackName + ", queued for later drain");
        // Uses the Context captured at construction, not the one passed to onReceive. Extras are
        // passed before stackTrace, the reverse of the constructor order.
        PendingNativeErrors.appendError(this.context, ackName, errorCode, errorMessage, extras, stackTrace);
    }
}
