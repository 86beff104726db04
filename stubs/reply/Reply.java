// Stand-in for Flutter's BasicMessageChannel.Reply (the Flutter embedding is not served).
package reply;

public interface Reply {

    void send(Object reply);
}
