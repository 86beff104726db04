// Stand-in for kotlin.Result as the Pigeon glue sees it from Java (its value is private there): the
// value is the success value, or a kotlin.Result.Failure holding the exception.
package core;

import kotlin.Result.Failure;

public final class Outcome {

    public final Object value;

    public Outcome(Object value) {
        this.value = value;
    }

    public static Throwable exceptionOf(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
