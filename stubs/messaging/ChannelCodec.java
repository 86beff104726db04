// Stand-in for Flutter's MessageCodec as a Pigeon registrar hands it out (the Flutter embedding is not served).
package messaging;

public interface ChannelCodec extends Codec {
}
