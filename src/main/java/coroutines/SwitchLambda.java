/*
 * A Function1 whose body is chosen by the kind given at construction; the startVpn kinds take a
 * SingleReplyResult and return Unit.
 */
package coroutines;

import app.vpn.SingleReplyResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Small lambdas merged into one class; the kind picks the body. Kinds 3 to 6 answer a pending
 * startVpn: 3 an empty config, 4 invalid parameters, 5 the 30 s timeout, 6 success. Kind 7 turns
 * a stack frame into text, kind 8 steps to the next cause.
 */
public final class SwitchLambda implements Function1 {
    public final int kind;

    public SwitchLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        // Kind 8 and every unlisted kind reach default, which needs a Throwable and returns its
        // cause, or null at the end of a chain.
        switch (kind) {
            case 3:
                ((SingleReplyResult) value).error("E3004", "VPN 配置为空", null);
                return Unit.INSTANCE;
            case 4:
                ((SingleReplyResult) value).error("E3005", "VPN 参数无效", null);
                return Unit.INSTANCE;
            case 5:
                ((SingleReplyResult) value).error("E3006", "VPN启动超时(30s)", null);
                return Unit.INSTANCE;
            case 6:
                ((SingleReplyResult) value).success(0);
                return Unit.INSTANCE;
            case 7:
                // String.valueOf turns a null value into the text "null" instead of throwing.
                return String.valueOf(value);
            default:
                return ((Throwable) value).getCause();
        }
    }
}
