// Stand-in for the WebView Flutter plugin's error constructor (not served).
package errors;

import pigeon.PigeonError;

public final class ErrorFactory {

    public static PigeonError create(String code, String message, Object details) {
        return new PigeonError(code, message, details);
    }
}
