package app.vpn;

import android.content.Context;

import java.util.HashMap;

/**
 * 把一条 native 错误追加到待处理队列的 Runnable。
 */
public final class NativeErrorRunnable implements Runnable {
    public final Context context;
    public final String channelName;
    public final String errorCode;
    public final String errorMessage;
    public final HashMap extras;
    public final String stackTrace;

    public NativeErrorRunnable(Context context, String str, String str2, String str3, String str4, HashMap hashMap) {
        this.context = context;
        this.channelName = str;
        this.errorCode = str2;
        this.errorMessage = str3;
        this.extras = hashMap;
        this.stackTrace = str4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Extras are passed before stackTrace, the reverse of the constructor's argument order.
        PendingNativeErrors.appendError(context, channelName, errorCode, errorMessage, extras, stackTrace);
    }
}
