/*
 * Registers or clears the handler for the single getOAID message channel on a messenger. The codec
 * is built lazily from ServiceFactory(0) on first setup and shared by later calls. A non-null api
 * is wrapped in ChannelHandler(0, api), while a null api removes any handler.
 */
package pigeon;

import channels.MessageChannel;

import kotlin.Lazy;

import messaging.Codec;
import messaging.Messenger;

import oaid.OaidApi;

import kotlin.jvm.internal.Intrinsics;

import kotlin.LazyKt;

public final class OaidApiSetup {
    public static final OaidApiSetup INSTANCE = new OaidApiSetup();
    public static final Lazy codec = LazyKt.lazy(new ServiceFactory(0));

    public static void setUp(OaidApiSetup oaidApiSetup, Messenger binaryMessenger, OaidApi api) {
        // Calling getClass throws NullPointerException for a null setup object, so that argument
        // must be non-null.
        oaidApiSetup.getClass();
        Intrinsics.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        // No channel suffix is configured, so the suffix stays empty
        String messageChannelSuffix = "";

        MessageChannel channel = new MessageChannel(binaryMessenger, "dev.flutter.pigeon.flutter_android_oaid_plugin.OAIDApi.getOAID".concat(messageChannelSuffix), (Codec) codec.getValue(), null);

        if (api != null) {
            channel.setMessageHandler(new ChannelHandler(0, api));
        } else {
            channel.setMessageHandler(null);
        }
    }
}
