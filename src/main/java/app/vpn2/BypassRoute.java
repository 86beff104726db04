package app.vpn2;

/**
 * One route that smart mode adds to the TUN.
 */
public final class BypassRoute {
    public final String address;
    public final int prefixLength;

    public BypassRoute(String address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }
}
