// Stand-in for the Sentry Flutter plugin (not served): only the members this project calls.
package io.sentry.flutter;

public final class SentryFlutterPlugin {

    public static Object a() {
        return new Object();
    }

    public static Object b() {
        return new Object();
    }

    /** The plugin's companion helpers; called through a null reference, so they are static. */
    public static final class Companion {
        /** Sets the context value under key on the scope. */
        public static void c(String key, Object value, io.sentry.IScope scope) {
            scope.setContexts(key, value);
        }
    }
}
