// Stand-in for datatransport's context builder and alarm scheduler (served under other member names): the build
// merged TransportContext.Builder (A, m, l, h for setBackendName, setPriority, setExtras, build) and
// AlarmManagerScheduler (y for schedule) under this name.
package androidx.lifecycle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import b2.TransportContext;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import scheduling.SchedulerConfig;

import com.google.android.datatransport.Priority;

public final class w0_2 {
    public byte[] l;
    public Priority m;
    private String backendName;
    private final Context context;
    private final SchedulerConfig config;

    public w0_2(Context context, SchedulerConfig config) {
        this.context = context;
        this.config = config;
    }

    public w0_2 A(String backendName) {
        if (backendName == null) {
            throw new NullPointerException("Null backendName");
        }
        this.backendName = backendName;
        return this;
    }

    public TransportContext h() {
        return new TransportContext(this.backendName, this.l, this.m);
    }

    /**
     * Sets an alarm for the receiver to upload the context's events with this attempt number, after the
     * config's delay; unless forced, an alarm already set for the context is kept.
     */
    public void y(TransportContext transportContext, int attempt, boolean force) {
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
        long delay = this.config.computeDelay(transportContext.priority, this.config.clock.getTime(), attempt);
        ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delay, PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }
}
