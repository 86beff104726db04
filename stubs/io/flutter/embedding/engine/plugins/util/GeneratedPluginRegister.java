// Stand-in for Flutter's GeneratedPluginRegister (the Flutter embedding is not served). It
// registers the Flutter plugins on the engine; the plugins are not part of this project, so there
// is none to register.
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {

    private GeneratedPluginRegister() {
    }

    /**
     * Empty here, while Flutter's version calls GeneratedPluginRegistrant.registerWith
     * reflectively.
     */
    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
    }
}
