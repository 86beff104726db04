// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served).
package messaging;

import java.nio.ByteBuffer;

public interface Messenger {

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
