/*
 * Coroutine body that answers a Flutter method call with an error built from a CodedException. The
 * code field becomes the error code text and the exception message becomes the error message, with
 * no details. invoke creates a fresh instance for the given completion and runs it straight away.
 */
package app.vpn;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

public final class ReplyErrorCodeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;
    public final CodedException error;

    public ReplyErrorCodeCoroutine(MethodChannel.Result result, CodedException error, Continuation completion) {
        super(2, completion);
        this.result = result;
        this.error = error;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ReplyErrorCodeCoroutine(this.result, this.error, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume result is rethrown and no error reply is sent.
        ResultKt.throwOnFailure(result);
        CodedException error = this.error;
        // String.valueOf turns the code into text, so a numeric code 42 is sent as "42".
        String code = String.valueOf(error.code);
        String message = error.getMessage();
        this.result.error(code, message, null);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        ReplyErrorCodeCoroutine coroutine = (ReplyErrorCodeCoroutine) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }
}
