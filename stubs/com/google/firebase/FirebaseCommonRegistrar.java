// Stand-in for Firebase's FirebaseCommonRegistrar (firebase-common 21.0.0 has safeValue, but private):
// the value cleaning the app-info collectors use.
package com.google.firebase;

public final class FirebaseCommonRegistrar {
    /** The value with spaces and slashes turned into underscores, as a version string may hold neither. */
    public static String safeValue(String value) {
        return value.replace(' ', '_').replace('/', '_');
    }
}
