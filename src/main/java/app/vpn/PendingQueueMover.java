/*
 * Returns Unit whether or not anything moved. With no pending file there is no work, and a failed
 * rename is only logged, which leaves pending.jsonl in place for the next attempt.
 */
package app.vpn;

import android.util.Log;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Moves the pending queue file aside as a draining file, so appends start a new pending file
 * while the drain reads the old one. Run under the queue lock.
 */
public final class PendingQueueMover implements Function0 {
    public final File queueDir;

    public PendingQueueMover(File queueDir) {
        this.queueDir = queueDir;
    }

    @Override
    public final Object invoke() {
        File pending = new File(queueDir, "pending.jsonl");
        if (pending.exists()) {
            // Both the wall-clock milliseconds and nanoTime go into the name, so two moves in the
            // same millisecond still get distinct draining files.
            File draining = new File(queueDir, "draining-" + System.currentTimeMillis() + "-" + System.nanoTime() + ".jsonl");
            if (!pending.renameTo(draining)) {
                Log.w("PendingNativeErrors", "move pending queue aside failed");
            }
        }
        return Unit.INSTANCE;
    }
}
