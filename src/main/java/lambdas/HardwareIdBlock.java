/*
 * Runs one synchronous DRM query under the Kotlin suspend-lambda protocol. invoke asks create for
 * a fresh instance bound to the completion, then runs its invokeSuspend, which never suspends and
 * returns the result map directly. The kind value is carried unchanged into every instance that
 * create makes. Any failure while opening the DRM session or reading the property is rethrown as
 * IllegalStateException with the original cause attached.
 */
package lambdas;

import android.media.MediaDrm;

import app.vpn.AppSingletons;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * The suspend block behind getHardwareId (kind 1): reads the platform's DRM device id and answers
 * {"drmId": hex of the Widevine device unique id}.
 */
public final class HardwareIdBlock extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;

    public HardwareIdBlock(int arity, Continuation completion, int kind) {
        super(arity, completion);
        this.kind = kind;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Arity 2 matches Function2; the value argument is ignored because the block takes no
        // input.
        return new HardwareIdBlock(2, completion, kind);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((HardwareIdBlock) create(scope, (Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before any DRM work starts.
        ResultKt.throwOnFailure(result);
        try {
            MediaDrm drm = new MediaDrm(AppSingletons.WIDEVINE_UUID);
            try {
                byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                StringBuilder hex = new StringBuilder();
                for (byte b : id) {
                    // %02x on a byte gives two lowercase digits and maps negative bytes to their
                    // unsigned value, so bytes {0x0a, -1} become "0aff".
                    hex.append(String.format("%02x", b));
                }
                Map map = new LinkedHashMap();
                map.put("drmId", hex.toString());
                return map;
            } finally {
                // Releases the DRM session even when reading the property throws.
                drm.close();
            }
        } catch (Throwable e) {
            throw new IllegalStateException("DRM device id unavailable", e);
        }
    }
}
