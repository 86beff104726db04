/*
 * Answers ActivityManager.getProcessMemoryInfo with one MemoryInfo per requested pid, each filled
 * from the JVM's current heap and non-heap usage, so every pid reports the test process itself.
 */
package com.torletra.skyline;

import android.app.ActivityManager;
import android.os.Debug;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's process memory under Robolectric, which answers no memory query: one entry per pid
 * with this process's memory as the JVM reports it, the heap as Dalvik's and the rest as native,
 * in kilobytes.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        // Usage is read anew for each entry, so entries may differ slightly; an empty pid array
        // gives an empty result.
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Bytes to kilobytes by integer division, e.g. 52,428,800 used bytes become 51,200.
            infos[i].dalvikPss = (int) (memory.getHeapMemoryUsage().getUsed() / 1024);
            infos[i].nativePss = (int) (memory.getNonHeapMemoryUsage().getUsed() / 1024);
        }
        return infos;
    }
}
