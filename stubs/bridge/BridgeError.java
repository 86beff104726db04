// Stand-in for a Flutter plugin's Pigeon error type (the plugin is not served): a code, a message and
// details sent back to Dart as they are.
package bridge;

public final class BridgeError extends RuntimeException {

    public final String code;
    public final String message;
    public final Object details;

    public BridgeError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
