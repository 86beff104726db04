// Stand-in for Flutter's engine (FlutterEngine; the Flutter embedding is not served): c is its
// Dart executor, whose n is the binary messenger that carries the method channels.
package f4;

import io.flutter.plugin.common.BinaryMessenger;

public final class c_2 {

    public static final class DartExecutor {
        public final BinaryMessenger n = new BinaryMessenger();
    }

    public final DartExecutor c = new DartExecutor();
}
