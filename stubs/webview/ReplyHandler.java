// Stand-in for the WebView Flutter plugin's handler of Dart's answer to a callback (not served): an
// empty list is success, a list of code, message and details is Dart's error, anything else means
// the channel had no listener.
package webview;

import kotlin.Result.Failure;
import core.Outcome;
import kotlin.Unit;

import errors.ErrorFactory;

import java.util.List;

import kotlin.jvm.functions.Function1;

import reply.Reply;

public final class ReplyHandler implements Reply {

    public final int kind;
    public final Function1 callback;

    public ReplyHandler(int kind, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void send(Object reply) {
        if (!(reply instanceof List)) {
            this.callback.invoke(new Outcome(new Failure(ErrorFactory.create("channel-error", "Unable to establish connection on channel.", ""))));
        } else if (((List) reply).size() > 1) {
            List error = (List) reply;
            this.callback.invoke(new Outcome(new Failure(ErrorFactory.create((String) error.get(0), (String) error.get(1), error.get(2)))));
        } else {
            this.callback.invoke(new Outcome(Unit.INSTANCE));
        }
    }
}
