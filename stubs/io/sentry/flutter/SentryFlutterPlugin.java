// Stand-in for the Sentry Flutter plugin (a Flutter plugin, published for Dart, not to a Maven registry).
// a() and b() stand for the values of the plugin that pigeon.ServiceFactory kinds 1 and 2 hand on; nothing in the
// project builds those kinds, so nothing reads them, and each is a plain Object. Companion.setContexts sets a
// context value on a scope.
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
        public static void setContexts(String key, Object value, io.sentry.IScope scope) {
            scope.setContexts(key, value);
        }
    }
}
