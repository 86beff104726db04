// Stand-in for datatransport's AlarmManagerScheduler (the AAR holding it can't be unpacked beside the stand-in
// receiver, and its constructor takes the event store and clock): schedule sets the alarm that has the receiver
// upload a context's events.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import b2.TransportContext;

import scheduling.SchedulerConfig;

public final class AlarmManagerScheduler {
    private final Context context;
    private final SchedulerConfig config;

    public AlarmManagerScheduler(Context context, SchedulerConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Sets an alarm for the receiver to upload the context's events with this attempt number, after the
     * config's delay; unless forced, an alarm already set for the context is kept.
     */
    public void schedule(TransportContext transportContext, int attempt, boolean force) {
        Uri.Builder data = new Uri.Builder().appendQueryParameter("backendName", transportContext.backendName)
                .appendQueryParameter("priority", String.valueOf(transportContext.priority.ordinal()));
        if (transportContext.extras != null) {
            data.appendQueryParameter("extras", Base64.encodeToString(transportContext.extras, Base64.NO_WRAP));
        }
        Intent intent = new Intent(this.context, AlarmManagerSchedulerBroadcastReceiver.class).setData(data.build());
        intent.putExtra("attemptNumber", attempt);
        if (!force && PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            return;
        }
        // The time passed here is the clock's; datatransport's scheduler passes the event store's
        // next call time for the context.
        long delay = this.config.computeDelay(transportContext.priority, this.config.clock.getTime(), attempt);
        ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delay, PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }
}
