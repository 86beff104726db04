// Stand-in for Flutter's MethodChannel.MethodCallHandler (the Flutter embedding is not served).
package io.flutter.plugin.common;

public interface d_2 {

    void onMethodCall(MethodCall call, MethodChannel.Result result);
}
