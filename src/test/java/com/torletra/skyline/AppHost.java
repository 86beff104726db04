/*
 * Hosts the app for tests. It resets the shared shadows, creates the VPN service and registers the
 * binder its onBind returns, then sets up MainActivity so that the activity's bind reaches that
 * binder. After that, this class plays the Dart side of the app's method channel. A handler
 * records every call the app makes to Dart in toDart and answers it with success, and call sends a
 * method call as Dart would, pumping the main looper until the reply arrives. play turns one text
 * line into such a call, while decode and json convert between JSON text and the codec's value
 * types.
 */
package com.torletra.skyline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torletra.vpn.SystemVpnService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs the app in its host: Robolectric is Android, the Flutter stand-in is the engine, and this
 * class plays Dart. It starts the VPN service so binding reaches its binder, creates MainActivity
 * (which configures the engine), then sends method calls on the app's channel and reads the
 * replies and the calls the app makes to Dart, each as one text line.
 */
public final class AppHost {
    /**
     * Has to match the channel name the app registers, or calls find no handler.
     */
    public static final String CHANNEL = "com.torletra.skyline/vpn";

    public final ServiceController<SystemVpnService> service;
    public final ActivityController<MainActivity> activity;
    /**
     * Every call the app made to Dart, as the method name followed by its JSON arguments, in
     * arrival order; tests read it directly.
     */
    public final List<String> toDart = new ArrayList<>();
    private final Consumer<String> out;

    static {
        // Android's runtime always has a default handler under the app's crash recorder.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    public AppHost(Consumer<String> out) {
        this.out = out;
        Application app = RuntimeEnvironment.getApplication();
        // The user has already given VPN consent, and the TUN device starts empty.
        ShadowVpnService.setPrepareResult(null);
        TunBuilderShadow.reset();
        OrderedBroadcastShadow.reset();
        // Android calls onServiceDisconnected only when the service's process dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The service must exist and be registered for binding before the activity is set up
        // below, since setup is where the activity binds.
        service = Robolectric.buildService(SystemVpnService.class, new Intent()).create();
        // Any bindService for this component is answered with the binder from onBind, so the
        // activity's connection receives that very object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SystemVpnService.class), service.get().onBind(new Intent()));
        // setup runs the activity through create, start and resume, which configures the engine
        // that the messenger below belongs to.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Registered after setup because the engine exists only then; each call from the app is
        // answered with success(null) so that the app's call completes.
        messenger().setDartHandler(CHANNEL, (call, result) -> {
            String line = call.method + " " + json(call.arguments);
            toDart.add(line);
            out.accept(line);
            result.success(null);
        });
        // Runs the work posted during setup, such as delivering the service connection.
        idle();
    }

    public BinaryMessenger messenger() {
        // Goes through the current activity's engine on each use instead of keeping a messenger.
        return activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    public void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one call as Dart would and waits (up to 40 s) for its reply, as a text line. */
    public String call(String method, Object arguments) {
        // A one-element array, because the anonymous Result has to write into something the method
        // can read back; the reply may be set from another thread.
        String[] reply = new String[1];
        messenger().sendFromDart(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply[0] = "success " + json(value);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "error " + code + " " + message;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Pumps the main looper every 10 ms, since the app may answer on it after work elsewhere;
        // an interrupt restores the flag and stops the wait.
        long deadline = System.currentTimeMillis() + 40_000;
        while (reply[0] == null && System.currentTimeMillis() < deadline) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A timeout or interrupt gives the line "no reply", which tests can compare like any other
        // reply.
        String line = reply[0] == null ? "no reply" : reply[0];
        out.accept(line);
        return line;
    }

    /**
     * Plays one line of a calls file: the method name, then its arguments as JSON. "!revoke" is
     * the system's part instead: it revokes the VPN, as the user does in the settings.
     */
    public String play(String line) throws Exception {
        String trimmed = line.trim();
        if (trimmed.equals("!revoke")) {
            // Returns without printing anything, as this line is not a channel call.
            service.get().onRevoke();
            idle();
            return "revoked";
        }
        // Splits at the first space: "checkVpn {}" gives method checkVpn with an empty Map, and
        // "forceGC" alone gives null arguments.
        int space = trimmed.indexOf(' ');
        String method = space < 0 ? trimmed : trimmed.substring(0, space);
        String args = space < 0 ? "" : trimmed.substring(space + 1).trim();
        return call(method, args.isEmpty() ? null : decode(new JSONTokener(args).nextValue()));
    }

    /** JSON as the standard message codec hands it over: Map, List, Integer, Long, Double, String, Boolean, null. */
    static Object decode(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.get(i)));
            }
            return list;
        }
        // org.json may parse an integer as Long; values that fit an int become Integer, so 443
        // arrives as Integer while 5000000000 stays Long.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        // JSON null comes back as the JSONObject.NULL marker and is turned into a real null;
        // strings, booleans and doubles pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Renders a value as one line of JSON: null as null, a String quoted and escaped, and other
     * values through JSONObject.wrap, which turns Maps and Lists into JSON objects and arrays. So
     * a reply of false reads success false, and a String holding an object reads success "{...}".
     */
    static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(JSONObject.wrap(value));
    }
}
