// Stand-in for a Pigeon plugin codec of the Sentry Flutter plugin (not served).
package pluginapi;

import messaging.BaseMessageCodec;

public final class PluginCodec extends BaseMessageCodec {

    public final int kind;

    public PluginCodec(int kind) {
        this.kind = kind;
    }
}
