/*
 * Appends one pre-encoded record to pending.jsonl as a Kotlin Function0, or drops it when a size
 * or line limit is hit. invoke first checks the byte length of any existing file. It then counts
 * that file's newline bytes by reading one byte at a time. Only after both checks pass does it
 * open the file for appending. A rejected record is logged and invoke returns normally, while any
 * I/O failure is rethrown unchanged through sneakyThrow.
 */
package app.vpn;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.io.CloseableKt;

/**
 * Appends one encoded record to pending.jsonl in queueDir. The record is dropped when the queue
 * would pass 65536 bytes or already holds 50 lines.
 */
public final class PendingErrorWriter implements Function0 {
    public final byte[] record;
    public final File queueDir;
    public final String code;
    public final String process;

    public PendingErrorWriter(File queueDir, byte[] record, String code, String process) {
        this.queueDir = queueDir;
        this.record = record;
        this.code = code;
        this.process = process;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            File pending = new File(this.queueDir, "pending.jsonl");
            if (pending.exists()) {
                long currentBytes = pending.length();
                // Example: a 300-byte record against a 65300-byte file gives 65600 > 65536, so it
                // is dropped without reading the file.
                if (record.length + currentBytes > 65536L) {
                    Log.w("PendingNativeErrors", "pending queue full (bytes=" + currentBytes + "), drop " + (code == null ? "-" : code));
                    return Unit.INSTANCE;
                }
                BufferedInputStream input = new BufferedInputStream(new FileInputStream(pending), 8192);
                // 统计已排队的记录行数
                int lines = 0;
                try {
                    while (true) {
                        int read = input.read();
                        if (read < 0) {
                            break;
                        }
                        // Records are counted by '\n' bytes, so a final record with no trailing
                        // newline is not counted.
                        if (read == '\n') {
                            lines++;
                        }
                    }
                } catch (Throwable e) {
                    // closeFinally closes the stream and keeps any close failure as a suppressed
                    // exception on the original error.
                    CloseableKt.closeFinally(input, e);
                    throw e;
                }
                input.close();
                // Exactly 50 counted lines already rejects the record; this check is reached only
                // after the byte limit has passed.
                if (lines >= 50) {
                    Log.w("PendingNativeErrors", "pending queue full (lines=" + lines + "), drop " + (code == null ? "-" : code));
                    return Unit.INSTANCE;
                }
            } else if (record.length > 65536L) {
                Log.w("PendingNativeErrors", "single record too large, drop " + (code == null ? "-" : code));
                return Unit.INSTANCE;
            }
            // The true flag opens in append mode, so the records already queued are kept.
            FileOutputStream fos = new FileOutputStream(pending, true);
            try {
                fos.write(record);
            } catch (Throwable e) {
                CloseableKt.closeFinally(fos, e);
                throw e;
            }
            fos.close();
            Log.i("PendingNativeErrors", "queued " + (code == null ? "-" : code) + " from " + this.process);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Rethrows the original Throwable as is, checked or not, rather than wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Function0.invoke 不能声明受检异常, 这里原样重新抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
