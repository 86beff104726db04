// Stand-in for Google datatransport's alarm receiver (not served): the component the scheduler's alarms
// name. The scheduling code only reads a, to have the class initialised.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public final class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;
}
