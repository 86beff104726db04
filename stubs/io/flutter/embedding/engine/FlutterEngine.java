// Stand-in for Flutter's engine (FlutterEngine; the Flutter embedding is not served): its Dart
// executor holds the binary messenger that carries the method channels.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
