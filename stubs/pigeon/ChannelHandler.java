// Stand-in for the OAID Flutter plugin's Pigeon channel handler (not served). Kind 0, the only one
// used, answers getOAID with the API's result, a string.
package pigeon;

import channels.MessageChannel;

import oaid.OaidApi;

import reply.Reply;

public final class ChannelHandler implements MessageChannel.Handler {

    public final int kind;
    public final Object api;

    public ChannelHandler(int kind, Object api) {
        this.kind = kind;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, Reply reply) {
        ((OaidApi) this.api).getOAID(new PigeonResultHandler(reply, 0));
    }
}
