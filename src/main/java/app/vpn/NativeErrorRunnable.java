package app.vpn;

import android.content.Context;

import java.util.HashMap;

/**
 * 把一条 native 错误追加到待处理队列的 Runnable。
 */
public final class NativeErrorRunnable implements Runnable {
    public final Context context;
    public final String code;
    public final String message;
    public final String level;
    public final HashMap extras;
    public final String process;

    public NativeErrorRunnable(Context context, String code, String message, String level, String process, HashMap extras) {
        this.context = context;
        this.code = code;
        this.message = message;
        this.level = level;
        this.extras = extras;
        this.process = process;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Extras are passed before process, the reverse of the constructor's argument order.
        PendingNativeErrors.appendError(context, code, message, level, extras, process);
    }
}
