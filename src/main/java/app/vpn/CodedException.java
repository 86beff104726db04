package app.vpn;

/**
 * Exception carrying a numeric error code.
 */
public final class CodedException extends Exception {
    /**
     * Final, so the code is fixed when the exception is created.
     */
    public final int code;

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }
}
