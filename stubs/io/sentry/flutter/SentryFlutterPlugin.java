// Stand-in for the Sentry Flutter plugin (not served): only the members this project calls.
package io.sentry.flutter;

public final class SentryFlutterPlugin {

    public static Object a() {
        return new Object();
    }

    public static Object b() {
        return new Object();
    }
}
