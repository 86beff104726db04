package io.sentry.android.replay;

import android.app.ApplicationExitInfo;

import java.io.File;
import java.util.Comparator;

/**
 * Comparators merged into one class: kind 3 orders process exits by time, kind 4 draining queue
 * files oldest first.
 */
public final class i_2 implements Comparator {
    public final int kind;

    public i_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        if (kind == 3) {
            return Long.compare(((ApplicationExitInfo) a).getTimestamp(), ((ApplicationExitInfo) b).getTimestamp());
        }
        return ((File) a).getName().compareTo(((File) b).getName());
    }
}
