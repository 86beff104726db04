/*
 * Gives MediaDrm under Robolectric a device to answer. Construction succeeds only for the WIDEVINE
 * UUID, the unique-id property returns the current deviceId, and close does nothing.
 */
package com.torletra.skyline;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's DRM device under Robolectric, which has none: answers only Widevine, with this
 * device's unique id (a test may set another, or null: unavailable).
 */
@Implements(MediaDrm.class)
public class DrmDeviceShadow {
    static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    static final byte[] DEVICE_ID = {0x5b, 0x1e, (byte) 0xa7, 0x03, (byte) 0xc4, 0x62, 0x19, (byte) 0xf0};
    /**
     * Static and mutable, so a test can replace or clear it; DEVICE_ID keeps the starting value so
     * that it can be put back.
     */
    static byte[] deviceId = DEVICE_ID;

    @Implementation
    protected void __constructor__(UUID scheme) throws UnsupportedSchemeException {
        // Any other scheme throws UnsupportedSchemeException, as MediaDrm does for a scheme the
        // device lacks.
        if (!WIDEVINE.equals(scheme)) {
            throw new UnsupportedSchemeException("unsupported scheme " + scheme);
        }
    }

    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        // A cleared id and any other property name both fail with IllegalStateException.
        if (deviceId == null || !MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(name)) {
            throw new IllegalStateException("no " + name);
        }
        return deviceId;
    }

    @Implementation
    protected void close() {
    }
}
