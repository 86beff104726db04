/*
 * report builds the intent and sends it ordered, with a retry receiver as the final receiver,
 * while reportOnce filters by a process-wide tag set first. Failures while sending are only
 * logged, and the extras map travels as two parallel arrays.
 */
package com.torletra.vpn

import android.content.Context
import android.content.Intent
import android.util.Log
import app.vpn.NativeErrorRetryReceiver
import app.vpn2.SkylineTunnel

/**
 * Sends an error to the main process as the ordered NATIVE_ERROR broadcast, limited to this app
 * and its receiver permission. When the main process does not acknowledge it (result code -1),
 * NativeErrorRetryReceiver queues it for the next drain.
 */
object ErrorReporter {
    @JvmStatic
    @JvmOverloads
    fun report(
        context: Context,
        code: String,
        message: String,
        level: String,
        extras: Map<String, String>,
        process: String = "vpn",
    ) {
        try {
            val intent = Intent("com.torletra.skyline.NATIVE_ERROR").apply {
                setPackage(context.packageName)
                putExtra("code", code)
                putExtra("message", message)
                putExtra("level", level)
                // Keys and values come from the same map, so both arrays share its iteration order
                // and index i pairs with index i; for example, {a=1, b=2} becomes [a, b] and [1,
                // 2].
                putExtra("extras_keys", extras.keys.toTypedArray())
                putExtra("extras_values", extras.values.toTypedArray())
            }
            // The receiver gets the application context when one exists, and its own HashMap copy
            // of extras, so it holds neither a short-lived context nor the caller's map.
            val retry = NativeErrorRetryReceiver(context.applicationContext ?: context, code, message, level, process, HashMap(extras))
            context.sendOrderedBroadcast(intent, j6.ReceiverPermission.name(context), retry, null, 0, null, null)
        } catch (t: Throwable) {
            Log.w("NativeErrorBridge", "report failed: ${t.javaClass.simpleName}")
        }
    }

    /** Reports an error once per tag in this process; later reports under the same tag are dropped. */
    @JvmStatic
    fun reportOnce(context: Context, tag: String, code: String, message: String, extras: Map<String, String>) {
        if (SkylineTunnel.seenDiagnostics.add(tag)) {
            report(context, code, message, "error", extras)
        }
    }
}
