/*
 * Relays app broadcasts to Dart over a Flutter MethodChannel, with kind choosing the branch in
 * onReceive. Each channel branch reads extras with defaults and checks the engineAlive supplier.
 * It drops the broadcast when the engine is not alive; otherwise it invokes a channel method with
 * a map payload. Any Throwable from that call is logged rather than propagated. target holds a
 * RegistrationTracker or a MethodChannel, depending on the constructor used.
 */
package app.connection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.vpn.ActivityFlagSupplier;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * Forwards broadcasts over a method channel. Kind 0 watches Google Play services package
 * changes, kind 1 native error broadcasts, any other kind VPN status broadcasts.
 */
public final class BridgeBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set by the caller in the channel constructor and fixed at 0 by the tracker constructor.
     */
    public final int kind;

    /**
     * Cast to ActivityFlagSupplier when read, so callers of the channel constructor must pass one,
     * or onReceive throws ClassCastException; the tracker constructor leaves it null.
     */
    public Object engineAlive;

    /**
     * Cast to RegistrationTracker for kind 0 and to MethodChannel otherwise, so it must match the
     * kind the receiver was built with.
     */
    public final Object target;

    public BridgeBroadcastReceiver(Function0 engineAlive, MethodChannel channel, int kind) {
        this.kind = kind;
        this.engineAlive = engineAlive;
        this.target = channel;
    }

    public BridgeBroadcastReceiver(RegistrationTracker tracker) {
        this.kind = 0;
        this.target = tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                Uri uri = intent.getData();
                // Compares the scheme-specific part of the intent data, e.g.
                // package:com.google.android.gms yields com.google.android.gms; an intent without
                // data compares as null and is ignored.
                if ("com.google.android.gms".equals(uri != null ? uri.getSchemeSpecificPart() : null)) {
                    Object value = ((RegistrationTracker) target).completers;
                    // Always fails with a NullPointerException.
                    throw null;
                }
                return;

            case 1:
                // A null intent or any other action is ignored without touching the result code.
                if (intent != null && Intrinsics.areEqual(intent.getAction(), "com.torletra.skyline.NATIVE_ERROR")) {
                    String code = intent.getStringExtra("code");
                    // Missing extras fall back to defaults: code E9999, an empty message and level
                    // error.
                    if (code == null) {
                        code = "E9999";
                    }
                    String message = intent.getStringExtra("message");
                    if (message == null) {
                        message = "";
                    }
                    String level = intent.getStringExtra("level");
                    if (level == null) {
                        level = "error";
                    }
                    String[] extrasKeys = intent.getStringArrayExtra("extras_keys");
                    String[] extrasValues = intent.getStringArrayExtra("extras_values");
                    Map<String, Object> extras = new LinkedHashMap<>();
                    // Extras are copied pairwise only when both arrays exist and have equal
                    // length. Keys [a, b] with values [1, 2] give {a=1, b=2}, and a repeated key
                    // keeps its later value. Keys [a] with values [1, 2] send an empty map.
                    if (extrasKeys != null && extrasValues != null && extrasKeys.length == extrasValues.length) {
                        int i = 0;
                        int n = extrasKeys.length;
                        while (i < n) {
                            extras.put(extrasKeys[i], extrasValues[i]);
                            i++;
                        }
                    }
                    // mapOf with several pairs keeps insertion order, so the payload lists code,
                    // message, level, extras.
                    Map<String, Object> forward = MapsKt.mapOf(
                            new Pair<String, Object>("code", code),
                            new Pair<String, Object>("message", message),
                            new Pair<String, Object>("level", level),
                            new Pair<String, Object>("extras", extras)
                    );
                    // Returning here leaves the result code unset, so an ordered broadcast is not
                    // acknowledged while the engine is down.
                    if (!((Boolean) ((ActivityFlagSupplier) engineAlive).invoke()).booleanValue()) {
                        Log.i("NativeErrorBridge", "engine not alive, not acked: " + forward.get("code"));
                        return;
                    }
                    try {
                        ((MethodChannel) target).invokeMethod("onNativeError", forward, null);
                        // The result code is set only after invokeMethod returns normally, and
                        // only for ordered broadcasts, since only those carry a result back to the
                        // sender.
                        if (isOrderedBroadcast()) {
                            setResultCode(Activity.RESULT_OK);
                        }
                    } catch (Throwable t) {
                        Log.w("NativeErrorBridge", "invokeMethod onNativeError failed: " + t.getMessage());
                    }
                }
                return;

            default:
                // Only the bridge's action is accepted.
                if (intent == null || !Intrinsics.areEqual(intent.getAction(), "com.torletra.skyline.VPN_STATUS")) return;
                String state = intent.getStringExtra("state");
                // Missing state becomes disconnected and missing reason becomes other; detail has
                // no default.
                if (state == null) state = "disconnected";
                String reason = intent.getStringExtra("reason");
                if (reason == null) reason = "other";
                String detail = intent.getStringExtra("detail");

                if (!((Boolean) ((ActivityFlagSupplier) engineAlive).invoke()).booleanValue()) {
                    Log.i("VpnStatusBridge", "engine not alive, drop: state=" + state + " reason=" + reason);
                    return;
                }
                Pair[] entries = {
                        new Pair<String, Object>("state", state),
                        new Pair<String, Object>("reason", reason),
                        new Pair<String, Object>("platform", "android")
                };
                Map<String, Object> payload = new LinkedHashMap<>(MapsKt.mapCapacity(3));
                MapsKt.putAll(payload, entries);
                // detail is added as a fourth entry only when it has visible text, e.g. a detail
                // of two spaces is left out.
                if (detail != null && !StringsKt.isBlank(detail)) payload.put("detail", detail);
                try {
                    ((MethodChannel) target).invokeMethod("onVpnStatus", payload, null);
                    Log.i("VpnStatusBridge", "forwarded to Dart: state=" + state + " reason=" + reason);
                } catch (Throwable t) {
                    Log.w("VpnStatusBridge", "invokeMethod onVpnStatus failed: " + t.getMessage());
                }
                return;
        }
    }
}
