// Stand-in for kotlin.Result.Failure as the Pigeon glue names it: the exception of a failed Outcome.
package core;

public final class Failure {

    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
