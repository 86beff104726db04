// Stand-in for the WebView Flutter plugin's Pigeon proxy API registrar (not served): the messenger, the
// instance manager, and a codec that sends a registered instance as its identifier.
package pigeon;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import messaging.BaseMessageCodec;
import messaging.ChannelCodec;
import messaging.MessageSender;

import webview.ProxyInstanceRegistry;

public final class ApiRegistrar {

    private static final byte INSTANCE = (byte) 128;

    public final Object messenger;
    public final Object instanceManager;

    public ApiRegistrar(MessageSender messenger, ProxyInstanceRegistry instanceManager) {
        this.messenger = messenger;
        this.instanceManager = instanceManager;
    }

    public final ChannelCodec getCodec() {
        ProxyInstanceRegistry registry = (ProxyInstanceRegistry) this.instanceManager;
        return new BaseMessageCodec() {
            @Override
            protected void writeValue(ByteArrayOutputStream stream, Object value) {
                if (value != null && registry.contains(value)) {
                    stream.write(INSTANCE);
                    super.writeValue(stream, registry.add(value));
                } else {
                    super.writeValue(stream, value);
                }
            }

            @Override
            protected Object readValueOfType(byte type, ByteBuffer buffer) {
                return type == INSTANCE ? registry.get(((Number) readValue(buffer)).longValue()) : super.readValueOfType(type, buffer);
            }
        };
    }
}
