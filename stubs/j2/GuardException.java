// Stand-in for Google datatransport's failure to take the synchronization guard (not served).
package j2;

public final class GuardException extends RuntimeException {
    public GuardException(String message, Throwable cause) {
        super(message, cause);
    }
}
