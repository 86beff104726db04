// Stand-in for Flutter's MethodChannel (the Flutter embedding is not served), with its Result and
// MethodCallHandler interfaces.
package io.flutter.plugin.common;

public final class MethodChannel {

    public interface Result {
        void success(Object value);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setPlatformHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Hands the MethodCall object on unencoded in this stub, unlike Flutter, which encodes it
        // with the channel's method codec first.
        messenger.sendToDart(name, new MethodCall(method, arguments), callback);
    }
}
