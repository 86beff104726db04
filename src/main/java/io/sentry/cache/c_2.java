package io.sentry.cache;

import java.io.File;
import java.io.FileFilter;

/**
 * File filters merged into one class: kind 1 takes the draining queue files.
 */
public final class c_2 implements FileFilter {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        return file.isFile() && file.getName().startsWith("draining");
    }
}
