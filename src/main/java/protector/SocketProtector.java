/*
 * Forwards each file descriptor the core passes in to the tunnel's VpnService.protect and hands
 * the platform's success flag straight back to the core.
 */
package protector;

import app.vpn2.SkylineTunnel;

import com.torletra.skyline.core.Protector;

/**
 * The core's socket-protect callback: keeps the core's own sockets out of the tunnel.
 */
public final class SocketProtector implements Protector {
    public final SkylineTunnel tunnel;

    public SocketProtector(SkylineTunnel tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    public final boolean protect(int fd) {
        return tunnel.vpnService.protect(fd);
    }
}
