// Stand-in for the native proxy core's socket-protect callback (the core library is not served).
package com.torletra.skyline.core;

public interface Protector {

    /** Keeps the core's own socket out of the tunnel; false when that fails. */
    boolean protect(int fd);
}
