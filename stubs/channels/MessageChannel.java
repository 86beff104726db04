// Stand-in for Flutter's BasicMessageChannel (the Flutter embedding is not served): values go through
// the channel's codec and the messenger under the channel's name.
package channels;

import messaging.Codec;
import messaging.Messenger;

import reply.Reply;

public final class MessageChannel {

    public final Messenger messenger;
    public final String name;
    public final Codec codec;

    /**
     * taskQueue is ignored here; Flutter's BasicMessageChannel registers the message handler on
     * that task queue.
     */
    public MessageChannel(Messenger messenger, String name, Codec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public final void send(Object message, Reply callback) {
        Codec codec = this.codec;
        this.messenger.send(this.name, codec.encodeMessage(message), reply -> callback.send(codec.decodeMessage(reply)));
    }

    public final void setMessageHandler(Handler handler) {
        Codec codec = this.codec;
        this.messenger.setMessageHandler(this.name, handler == null ? null
                : (message, reply) -> handler.onMessage(codec.decodeMessage(message), value -> reply.reply(codec.encodeMessage(value))));
    }

    public interface Handler {
        void onMessage(Object message, Reply reply);
    }
}
