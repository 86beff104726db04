// Stand-in for the reply object Flutter's engine hands a method-call handler (the Flutter
// embedding is not served): a = success, b = notImplemented, c = error, each handed back to the
// caller on the Dart side.
package io.flutter.plugin.common;

public final class a_2 implements MethodChannel.Result {

    public final MethodChannel.Result dart;

    public a_2(MethodChannel.Result dart) {
        this.dart = dart;
    }

    public final void a(Object value) {
        dart.success(value);
    }

    public final void b() {
        dart.notImplemented();
    }

    public final void c(String code, String message, Object details) {
        dart.error(code, message, details);
    }

    @Override
    public final void success(Object value) {
        a(value);
    }

    @Override
    public final void error(String code, String message, Object details) {
        c(code, message, details);
    }

    @Override
    public final void notImplemented() {
        b();
    }
}
