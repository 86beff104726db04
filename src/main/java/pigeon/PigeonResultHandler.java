/*
 * Turns the outcome of a call into the reply list sent back to the caller. One handler class
 * serves many call kinds: the constructor fixes a case index and a reply target. invoke takes an
 * Outcome and uses that index to pick the payload type to cast on success and the error shape on
 * failure. Every success becomes a one-item list. Failures become three-item lists, built from a
 * known error type's code, message and details where the case allows, or else from the exception's
 * name, text and trace.
 */
package pigeon;

import android.util.Log;

import bridge.BridgeError;

import kotlin.collections.CollectionsKt;

import kotlin.Result.Failure;
import core.Outcome;
import kotlin.Unit;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function1;

import reply.Reply;

import pluginapi.PluginInfo;
import pluginapi.PluginStatus;

/**
 * Implements Kotlin's one-argument function interface so it can serve as a callback that takes the
 * call's Outcome and returns Unit; the argument arrives as Object and is cast inside each case.
 */
public final class PigeonResultHandler implements Function1 {

    /**
     * Chooses the switch branch in invoke; 0 through 17 each have their own case, and any other
     * value, negative ones included, falls to the default case, which treats the payload as a
     * String.
     */
    public final int caseIndex;

    /**
     * Target of the single send made by each invoke call; the handler does not keep or inspect
     * what was sent.
     */
    public final Reply reply;

    /**
     * Both fields are final, so one instance stays bound to one reply and one case; a different
     * call kind or reply needs a new handler.
     */
    public PigeonResultHandler(Reply reply, int i) {
        this.caseIndex = i;

        this.reply = reply;
    }

    // Sends either the wrapped success value or the error details as the reply
    @Override
    public final Object invoke(Object obj) {
        // Every branch casts obj to Outcome first, so passing anything else throws
        // ClassCastException before any reply is sent.
        Outcome result;
        // Cases 0 to 6 always build errors from the exception itself, cases 7 to 16 also recognise
        // PigeonError, and case 17 plus default recognise BridgeError; the success payload type
        // differs per case.
        switch (this.caseIndex) {
            case 0: {
                result = (Outcome) obj;
                // A null result from exceptionOf is what marks success here; any non-null
                // Throwable sends the error list instead of a payload.
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    // A Failure value becomes null rather than being cast; any other value must be
                    // a String or null, or the cast throws ClassCastException and no reply goes
                    // out.
                    String payload = value instanceof Failure ? null : (String) value;
                    // Success values are wrapped in a one-item list before sending in every branch,
                    // while error lists are sent directly.
                    reply.send(Collections.singletonList(payload));
                } else {
                    // The error reply is always three strings: simple class name, toString text,
                    // and the cause joined with the stack trace. The receiver can read it by
                    // position. A null cause reads as "null".
                    reply.send(CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                }
                // The return value carries no data; Unit.INSTANCE only satisfies the Function1
                // contract.
                return Unit.INSTANCE;
            }
            // Case 1 sends a one-item list holding null on success whatever the Outcome's value
            // is, so the value is never cast and any type is accepted.
            case 1: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    reply.send(Collections.singletonList(null));
                } else {
                    // Log.getStackTraceString returns an empty string when an UnknownHostException
                    // appears in the cause chain, so the third entry can end right after
                    // "Stacktrace: ".
                    reply.send(CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                }
                return Unit.INSTANCE;
            }
            // Same reply shape as case 1: success always sends a list holding only null.
            case 2: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    reply.send(Collections.singletonList(null));
                } else {
                    reply.send(CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                }
                return Unit.INSTANCE;
            }
            // Identical to cases 1 and 2; success ignores the value entirely.
            case 3: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    reply.send(Collections.singletonList(null));
                } else {
                    reply.send(CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                }
                return Unit.INSTANCE;
            }
            // The payload list itself is nested: a two-element result list [a, b] goes out as [[a,
            // b]], so the receiver reads index 0 to get the whole list.
            case 4: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    List payload = value instanceof Failure ? null : (List) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    reply.send(CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                }
                return Unit.INSTANCE;
            }
            // On success the payload must be a PluginInfo or null, and the object itself is placed
            // in the reply without conversion here.
            case 5: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    PluginInfo payload = value instanceof Failure ? null : (PluginInfo) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    reply.send(CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                }
                return Unit.INSTANCE;
            }
            // Last case whose error reply never uses a structured error type; a PluginStatus
            // payload is sent on success.
            case 6: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    PluginStatus payload = value instanceof Failure ? null : (PluginStatus) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    reply.send(CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                }
                return Unit.INSTANCE;
            }
            // From this case through 16, a PigeonError supplies its own code, message and details;
            // other exceptions still fall back to the three-string form.
            case 7: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    CommandResult payload = value instanceof Failure ? null : (CommandResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    // The list is typed Object because details may be any value; for example a
                    // PigeonError with code c, message m and details d sends [c, m, d], while an
                    // IllegalStateException with message boom and no cause sends
                    // [IllegalStateException, java.lang.IllegalStateException: boom, Cause: null,
                    // Stacktrace: ...].
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Same error handling as case 7, with a StatusResult payload on success.
            case 8: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    StatusResult payload = value instanceof Failure ? null : (StatusResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Shares the CommandResult payload type with cases 7, 10, 12 and 16.
            case 9: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    CommandResult payload = value instanceof Failure ? null : (CommandResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // CommandResult payload again; error shape as in case 7.
            case 10: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    CommandResult payload = value instanceof Failure ? null : (CommandResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Expects a TrafficResult or null on success.
            case 11: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    TrafficResult payload = value instanceof Failure ? null : (TrafficResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // CommandResult payload, with PigeonError-aware errors.
            case 12: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    CommandResult payload = value instanceof Failure ? null : (CommandResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Expects a ConfigResult or null on success.
            case 13: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    ConfigResult payload = value instanceof Failure ? null : (ConfigResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Expects a NodeListResult or null on success.
            case 14: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    NodeListResult payload = value instanceof Failure ? null : (NodeListResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Expects a RulesResult or null on success.
            case 15: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    RulesResult payload = value instanceof Failure ? null : (RulesResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Last case that checks for PigeonError; the next two branches check BridgeError
            // instead, so an error of one type raised in the other range is sent as three strings.
            case 16: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    CommandResult payload = value instanceof Failure ? null : (CommandResult) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    List list = error instanceof PigeonError ? CollectionsKt.listOf(new Object[]{((PigeonError) error).code, ((PigeonError) error).message, ((PigeonError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Case 17 sends a Boolean or null payload and maps a BridgeError to its code, message
            // and details; a PigeonError here gets no special treatment.
            case 17: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    Boolean payload = value instanceof Failure ? null : (Boolean) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    // An error that is not a BridgeError, such as any runtime exception, becomes
                    // the simple name, the toString text and the cause-plus-trace string.
                    List list = error instanceof BridgeError ? CollectionsKt.listOf(new Object[]{((BridgeError) error).code, ((BridgeError) error).message, ((BridgeError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                return Unit.INSTANCE;
            }
            // Reached for any case index outside 0 to 17; it mirrors case 0's String payload but,
            // unlike case 0, keeps a BridgeError's code, message and details.
            default: {
                result = (Outcome) obj;
                Throwable error = Outcome.exceptionOf(result.value);
                if (error == null) {
                    Object value = result.value;
                    String payload = value instanceof Failure ? null : (String) value;
                    reply.send(Collections.singletonList(payload));
                } else {
                    // Fields are read from the BridgeError as they are, so a null code, message or
                    // details goes out as a null list entry.
                    List list = error instanceof BridgeError ? CollectionsKt.listOf(new Object[]{((BridgeError) error).code, ((BridgeError) error).message, ((BridgeError) error).details}) : CollectionsKt.listOf(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)});
                    reply.send(list);
                }
                // Each branch returns right after its one send, so no case falls through into the
                // next.
                return Unit.INSTANCE;
            }
        }
    }
}
