/*
 * Decodes typed values from a byte buffer by handing them to the base codec after rejecting a null
 * buffer; one shared instance is exposed.
 */
package pigeon;

import java.nio.ByteBuffer;

import messaging.BaseMessageCodec;

import kotlin.jvm.internal.Intrinsics;

public final class MessageCodec extends BaseMessageCodec {

    public static final MessageCodec INSTANCE = new MessageCodec();

    @Override
    public final Object readValueOfType(byte type, ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        return super.readValueOfType(type, buffer);
    }
}
