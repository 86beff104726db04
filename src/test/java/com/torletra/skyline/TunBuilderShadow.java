/*
 * Replaces VpnService.Builder under Robolectric. Each add method appends a text form of its
 * arguments to a static list that tests assert on. establish opens a read-write temporary file as
 * the tunnel descriptor unless failEstablish is set. The lists outlive each test; reset clears
 * them and the flag, and without it entries pile up across tests.
 */
package com.torletra.skyline;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's TUN device under Robolectric: records what the app gives VpnService.Builder and
 * establishes a real descriptor (a file under the build folder) in place of the kernel's TUN.
 */
@Implements(VpnService.Builder.class)
public class TunBuilderShadow {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> disallowed = new ArrayList<>();
    /**
     * When true, establish returns null, which the app reports as a start failure with error 1, as
     * VpnJobsTest shows.
     */
    public static boolean failEstablish;

    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        disallowed.clear();
        failEstablish = false;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return null;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return null;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return null;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return null;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (failEstablish) {
            return null;
        }
        // A fresh file per call, so each establish gives a distinct descriptor; deleteOnExit
        // removes the file when the JVM ends.
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
