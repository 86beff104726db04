// Stand-in for Flutter's binary messenger (the Flutter embedding is not served). It carries
// method calls by channel name: calls from Dart go to the handler the platform registered, calls
// from the platform go to the handler the Dart side registered. Values travel as the standard
// codec decodes them (null, Boolean, Integer, Long, Double, String, List, Map).
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a class that carries decoded method calls. Flutter's BinaryMessenger is an interface
 * that sends encoded ByteBuffer messages and registers message handlers by channel.
 */
public final class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** A call from Dart; with no platform handler on the channel it is not implemented. */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(call, reply);
    }

    /** A call to Dart; with no Dart handler on the channel it is dropped as not implemented. */
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, callback != null ? callback : new Ignored());
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    private static final class Ignored implements MethodChannel.Result {
        @Override
        public void success(Object value) {
        }

        @Override
        public void error(String code, String message, Object details) {
        }

        @Override
        public void notImplemented() {
        }
    }
}
