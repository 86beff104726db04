// Stand-in for a Pigeon extension codec of a Flutter plugin (not served).
package extension;

import messaging.BaseMessageCodec;

public final class ExtensionCodec extends BaseMessageCodec {

    public final int kind;

    public ExtensionCodec(int kind) {
        this.kind = kind;
    }
}
