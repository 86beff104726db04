// Stand-in for datatransport's AlarmManagerSchedulerBroadcastReceiver (the served one has no static field to read):
// the component the scheduler's alarms name. The scheduling code only reads classInitTrigger, to have the class
// initialised.
// transport-runtime 3.3.0 holds the served class under this very name, so that AAR can't be unpacked beside this
// stand-in; that is also why its Clock, SynchronizationException and LogEventDropped.Reason are not used.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

/**
 * Not a BroadcastReceiver here; datatransport's receives the alarms and uploads events.
 */
public final class AlarmManagerSchedulerBroadcastReceiver {
    public static int classInitTrigger;
}
