// Stand-in for the WebView Flutter plugin's callbacks to Dart (not served). Kind 15, the only one used,
// is the callback whose outcome nobody waits for: it takes the outcome and does nothing more.
package replies;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class ReplyCallback implements Function1 {

    public final int kind;

    public ReplyCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object outcome) {
        return Unit.INSTANCE;
    }
}
