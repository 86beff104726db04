package io.sentry.flutter;

import android.util.Log;

import app.vpn2.BypassRoute;

import java.io.File;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Small lambdas merged into one class; the kind picks the body. Kind 1 moves the pending queue
 * file aside as a draining file (run under the queue lock), kind 2 gives smart mode's TUN routes,
 * kind 3 gives the first cause of a crash.
 */
public final class a_2 implements Function0 {
    public final int kind;
    public final Object target;

    public a_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 1: {
                File pending = new File((File) target, "pending.jsonl");
                if (pending.exists()) {
                    File draining = new File((File) target, "draining-" + System.currentTimeMillis() + "-" + System.nanoTime() + ".jsonl");
                    if (!pending.renameTo(draining)) {
                        Log.w("PendingNativeErrors", "move pending queue aside failed");
                    }
                }
                return Unit.INSTANCE;
            }
            case 2:
                // The TUN's own subnet, where its DNS server 10.111.222.2 answers.
                return Arrays.asList(new BypassRoute("10.111.222.0", 24));
            default:
                return target;
        }
    }
}
