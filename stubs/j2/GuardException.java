// Stand-in for datatransport's SynchronizationException (served alike; its AAR clashes with the stand-in receiver):
// the failure to take the synchronization guard.
package j2;

public final class GuardException extends RuntimeException {
    public GuardException(String message, Throwable cause) {
        super(message, cause);
    }
}
