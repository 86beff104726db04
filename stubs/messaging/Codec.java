// Stand-in for Flutter's MessageCodec interface (the Flutter embedding is not served).
package messaging;

import java.nio.ByteBuffer;

public interface Codec {

    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
