/*
 * Starts the app once and checks two things: that the activity holds the service binder, and that
 * the channel answers both known and unknown methods.
 */
package com.torletra.skyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.vpn2.SystemVpnStub;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, OrderedBroadcastShadow.class, DrmDeviceShadow.class, ProcessMemoryShadow.class})
public class AppStartTest {
    @Test
    public void startBindsTheServiceAndTheChannelAnswers() {
        AppHost host = new AppHost(line -> {});
        // The binder comes from the same process, so the activity keeps the stub object itself.
        assertTrue(host.activity.get().vpnService instanceof SystemVpnStub);
        // No tunnel has been started, so the VPN check answers false.
        assertEquals("success false", host.call("checkVpn", new HashMap<>()));
        assertEquals("success null", host.call("forceGC", null));
        // The core status comes back as a JSON object inside a string, hence the quoted brace.
        assertTrue(host.call("coreStatus", null).startsWith("success \"{"));
        // An unknown method gets notImplemented rather than an error.
        assertEquals("notImplemented", host.call("noSuchMethod", new HashMap<>()));
    }
}
