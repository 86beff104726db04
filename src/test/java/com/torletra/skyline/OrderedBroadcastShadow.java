/*
 * Makes ordered broadcasts run one at a time under Robolectric. sendOrderedBroadcast wraps the
 * caller's result receiver in one that delegates to it and then calls next. A send starts only
 * when no earlier broadcast is still waiting for its result. The static queue and busy flag are
 * shared by every context in the test JVM and guarded by the class lock. reset clears them;
 * without it, a broadcast whose result never arrived leaves busy set and every later send queued.
 */
package com.torletra.skyline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part for ordered broadcasts: Android delivers them one after another, while
 * Robolectric starts each at once, so two sent before the main looper runs share one pending
 * result. This sends the next one only after the one before has reached its result receiver.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class OrderedBroadcastShadow extends ShadowContextImpl {
    /**
     * Sends waiting for the current broadcast to finish, in arrival order.
     */
    private static final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    /**
     * True from the moment a send starts until next finds the queue empty.
     */
    private static boolean busy;

    public static synchronized void reset() {
        queue.clear();
        busy = false;
    }

    @Override
    @Implementation
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver,
            Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                if (resultReceiver != null) {
                    // Hands the wrapper's pending result to the caller's receiver, so it can read
                    // or set the result code, data and extras as if it were the final receiver
                    // itself.
                    resultReceiver.setPendingResult(getPendingResult());
                    resultReceiver.onReceive(context, result);
                }
                // Runs after the caller's receiver, and also when there is none, so the chain
                // always advances.
                next();
            }
        };
        // Deferred, so a queued send later calls the real implementation with the same arguments
        // but with the wrapper as its result receiver.
        Runnable send = () -> OrderedBroadcastShadow.super.sendOrderedBroadcast(
                intent, receiverPermission, last, scheduler, initialCode, initialData, initialExtras);
        // The busy check and the claim happen under one lock, so two threads cannot both start a
        // send.
        synchronized (OrderedBroadcastShadow.class) {
            if (busy) {
                queue.add(send);
                return;
            }
            busy = true;
        }
        send.run();
    }

    /**
     * Called from the wrapper once a broadcast's result is in: it starts the oldest queued send,
     * or clears busy when none waits. busy stays true across the hand-over, so a send arriving in
     * between queues behind it.
     */
    private static void next() {
        Runnable send;
        synchronized (OrderedBroadcastShadow.class) {
            send = queue.poll();
            if (send == null) {
                busy = false;
                return;
            }
        }
        send.run();
    }
}
