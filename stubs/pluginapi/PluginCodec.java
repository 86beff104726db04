// Stand-in for a Pigeon plugin codec of the Sentry Flutter plugin (not served).
package pluginapi;

import messaging.BaseMessageCodec;

public final class PluginCodec extends BaseMessageCodec {

    public final int kind;

    public PluginCodec(int kind) {
        this.kind = kind;
    }

    // Codecs of the same kind encode alike, so they are equal.
    @Override
    public boolean equals(Object other) {
        return other instanceof PluginCodec && ((PluginCodec) other).kind == this.kind;
    }

    @Override
    public int hashCode() {
        return this.kind;
    }
}
