/*
 * Maps a fixed integer index to one object: the shared MessageCodec, a new executor, a reflective
 * SkylineCore method lookup, or a new plugin or extension codec. The factory caches nothing, so
 * each invoke repeats the work for its index. Callers that want one instance wrap it in a Lazy, as
 * OaidApiSetup does with index 0 for its channel codec.
 */
package pigeon;

import com.torletra.skyline.core.SkylineCore;

import app.vpn.NativeErrorThreadFactory;

import app.vpn2.SkylineTunnel;

import extension.ExtensionCodec;

import io.sentry.flutter.SentryFlutterPlugin;

import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import kotlin.jvm.functions.Function0;

import pluginapi.PluginCodec;

/**
 * Each index yields one object per call. Indices 7 and 8 give equal codecs, as do 9 and 10, and
 * every index above 12 or below 0 gets codec 3.
 */
public final class ServiceFactory implements Function0 {

    /**
     * Set once at construction and read on every invoke, so a given factory always yields the same
     * kind of object.
     */
    public final int index;

    public ServiceFactory(int i) {
        this.index = i;
    }

    /**
     * Result types differ per index, so the caller must cast to what its index returns;
     * OaidApiSetup casts the index 0 result to Codec.
     */
    @Override
    public final Object invoke() {
        int i = this.index;
        switch (i) {
            case 0:
                // The only branch that hands back a shared singleton; the codec branches below
                // build a new instance each call.
                return MessageCodec.INSTANCE;
            case 1:
                return SentryFlutterPlugin.a();
            case 2:
                return SentryFlutterPlugin.b();
            case 3:
                // Every call builds a new single-thread executor, and nothing here shuts it down.
                return Executors.newSingleThreadExecutor(new NativeErrorThreadFactory());
            case 4: {
                // 按名查找内核的可选方法，内核没有时返回 null
                Logger logger = SkylineTunnel.logger;
                // Parameter types must match exactly, primitives included, or the lookup fails and
                // null comes back.
                try {
                    // A null return means the method is absent or the lookup failed, so callers
                    // must check for null before calling invoke on the result.
                    return SkylineCore.class.getMethod(
                            "setNodeWithId",
                            String.class, int.class, String.class, String.class, long.class
                    );
                } catch (NoSuchMethodException e) {
                    logger.warning("内核没有 setNodeWithId（0.1.4 及更早的老内核）：nodeId 不会带给节点，回落 setNode");
                    return null;
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "查找 setNodeWithId 失败，回落 setNode", t);
                    return null;
                }
            }
            case 5: {
                Logger logger = SkylineTunnel.logger;
                try {
                    // Same pattern as case 4, with an eight-parameter signature that must match
                    // exactly.
                    return SkylineCore.class.getMethod(
                            "setNodeAddresses",
                            String.class, String.class, String.class, int.class, String.class, String.class,
                            long.class, String.class
                    );
                } catch (NoSuchMethodException e) {
                    // A missing method is logged at info level here, unlike the warning in case 4.
                    logger.info("内核没有 setNodeAddresses（0.1.10 之前的内核）：节点只交 IPv4、不带设备 ID，走 setNodeCompat");
                    return null;
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "查找 setNodeAddresses 失败，走 setNodeCompat", t);
                    return null;
                }
            }
            case 6: {
                Logger logger = SkylineTunnel.logger;
                try {
                    // Looks up only the no-argument form; an updateRules that takes parameters
                    // would not match and gives null.
                    return SkylineCore.class.getMethod("updateRules");
                } catch (NoSuchMethodException e) {
                    logger.info("内核没有 updateRules（0.1.7 之前的内核）：不做规则在线更新");
                    return null;
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "查找 updateRules 失败，不做规则在线更新", t);
                    return null;
                }
            }
            case 7:
                return new PluginCodec(0);
            case 8:
                return new PluginCodec(0);
            case 9:
                return new PluginCodec(1);
            case 10:
                return new PluginCodec(1);
            case 11:
                // The only branch that builds an ExtensionCodec rather than a PluginCodec.
                return new ExtensionCodec(1);
            case 12:
                return new PluginCodec(2);
            default:
                return new PluginCodec(3);
        }
    }
}
