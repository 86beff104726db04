// Stand-in for Flutter's Dart messenger (the Flutter embedding is not served): delivers each message
// to the handler registered for its channel, or answers null when the channel has none.
package messaging;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageSender implements Messenger {

    private final Map<String, BinaryHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryHandler handler = this.handlers.get(channel);
        if (handler == null) {
            // A null callback throws here, unlike Flutter's messenger, which accepts a null reply
            // callback.
            callback.reply(null);
        } else {
            handler.onMessage(message, callback);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryHandler handler) {
        if (handler == null) {
            this.handlers.remove(channel);
        } else {
            this.handlers.put(channel, handler);
        }
    }
}
