// Stand-in for Flutter's StandardMessageCodec (the Flutter embedding is not served).
package messaging;

import java.nio.ByteBuffer;

public class BaseMessageCodec {

    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        throw new IllegalArgumentException("Message corrupted");
    }
}
