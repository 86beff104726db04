/*
 * Collects error events from the app and its VPN process as one JSON object per line in files
 * under a queue directory, and reads them back as maps for reporting. appendError builds the line
 * with capped, partly redacted extras and hands it to PendingErrorWriter while holding the queue's
 * lock file; appendErrorAsync queues the same work on a lazily built executor, and writeCrashEvent
 * feeds it from the uncaught-exception path. drainPendingErrors first runs PendingQueueMover under
 * that lock, then parses each file named "draining…" with parseErrorLine and deletes it.
 * collectVpnExits turns exits the system recorded for the VPN process into events of the same
 * shape, keeping its progress in shared preferences.
 */
package app.vpn;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import coroutines.SwitchLambda;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import pigeon.ServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * File-backed queue of native and VPN-process error events, stored as JSON lines under
 * files/native_errors and read back by {@link #drainPendingErrors(Context)}.
 */
public abstract class PendingNativeErrors {
    /**
     * Holds the newest VPN exit timestamp already turned into events; when the key is absent,
     * readVpnExitEvents treats the call as the first run.
     */
    private static final String KEY_LAST_VPN_EXIT_TS = "native_sentry_last_vpn_exit_ts";
    /**
     * Only this file's channel lock is used, to keep other processes out of the queue while an
     * operation runs; its contents are never read or written.
     */
    private static final String LOCK_FILE_NAME = ".lock";
    /**
     * Compared with extra keys after they are cut to 64 chars and lower-cased; a match stores
     * "[redacted]" instead of the value. Matching is exact, so "Host" is redacted but "server_ip"
     * is not.
     */
    public static final Set SENSITIVE_KEYS = SetsKt.setOf(new String[]{"host", "server", "ip", "ipv4", "ipv6", "address", "addr",
            "password", "uuid", "token", "device_id", "deviceid", "node_domain", "nodedomain", "path"});
    public static final AtomicBoolean installed = new AtomicBoolean(false);
    /**
     * Set by the first uncaught exception in ChainedUncaughtExceptionHandler, so only one crash
     * event is written per process even when several threads fail.
     */
    public static final AtomicBoolean crashHandled = new AtomicBoolean(false);
    public static final Lazy executor = LazyKt.lazy(new ServiceFactory(3));

    /**
     * Synchronized on the class so writers in this process don't interleave. Any failure,
     * including a null extras map, is logged by class name only and swallowed, so callers never
     * get an exception.
     */
    public static final synchronized void appendError(Context context, String code, String message, String level, Map<String, String> extras, String process) {
        try {
            File queueDir = getQueueDir(context);
            // Without a queue directory the event is dropped here; getQueueDir has already logged
            // why.
            if (queueDir == null) {
                return;
            }
            JSONObject extrasJson = new JSONObject();
            int i = 0;
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String entryKey = entry.getKey();
                String entryValue = entry.getValue();
                // At most 24 extras are kept, taken in the map's iteration order; the check comes
                // before the put, so i counts stored entries.
                if (i >= 24) {
                    break;
                }
                // Two keys that share their first 64 chars collide in the JSON object, and the
                // later one wins.
                String truncatedKey = StringsKt.take(entryKey, 64);
                // values of keys that may identify the user or server are not stored
                extrasJson.put(truncatedKey, SENSITIVE_KEYS.contains(truncatedKey.toLowerCase(Locale.ROOT)) ? "[redacted]" : StringsKt.take(entryValue, 3000));
                i++;
            }
            JSONObject eventJson = new JSONObject();
            // A null or empty code is left out, which parseErrorLine reads back as a null code.
            if (code != null && code.length() != 0) {
                eventJson.put("code", code);
            }
            eventJson.put("message", StringsKt.take(message, 1000));
            eventJson.put("level", normalizeLevel(level));
            eventJson.put("extras", extrasJson);
            // Write time in epoch millis; parseErrorLine turns it into the recorded_at extra.
            eventJson.put("ts", System.currentTimeMillis());
            eventJson.put("process", process);
            // The trailing newline keeps one object per line, which the drain reads back as a line
            // sequence.
            byte[] bytes = (eventJson.toString() + "\n").getBytes(Charsets.UTF_8);
            withFileLock(queueDir, new PendingErrorWriter(queueDir, bytes, code, process));
        } catch (Throwable th) {
            Log.w("PendingNativeErrors", "append failed: " + th.getClass().getSimpleName());
        }
    }

    /**
     * Returns as soon as the task is queued; the work is done by NativeErrorRunnable on the shared
     * executor. The application context is used when there is one, else the given context.
     */
    public static final void appendErrorAsync(Context context, String code, String message, String level, Map<String, String> extras, String process) {
        try {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = context;
            }
            // The copy shields the queued task from later changes to the caller's map; being a
            // HashMap, it also loses the caller's order, which decides which 24 extras survive.
            HashMap map = new HashMap(extras);
            ((ExecutorService) executor.getValue()).execute(new NativeErrorRunnable(applicationContext, code, message, level, process, map));
        } catch (Throwable th) {
            Log.w("PendingNativeErrors", "appendAsync failed: " + th.getClass().getSimpleName());
        }
    }

    /**
     * Returns an empty list below Android 11 (API 30), where ApplicationExitInfo is unavailable,
     * and when reading fails. Synchronized so two callers can't read the same stored timestamp and
     * report an exit twice.
     */
    public static final synchronized List collectVpnExits(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return EmptyList.INSTANCE;
        }
        try {
            return readVpnExitEvents(context);
        } catch (Throwable th) {
            Log.w("PendingNativeErrors", "collect vpn exits failed: " + th.getClass().getSimpleName());
            return EmptyList.INSTANCE;
        }
    }

    /**
     * Turns VPN-process exits recorded after the last stored timestamp into error events. The first
     * call only records a baseline.
     */
    public static List readVpnExitEvents(Context context) {
        Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager activityManager;
        if (systemService instanceof ActivityManager) {
            activityManager = (ActivityManager) systemService;
        } else {
            activityManager = null;
        }
        EmptyList emptyList = EmptyList.INSTANCE;
        if (activityManager == null) {
            return emptyList;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("skyline_native_sentry", Context.MODE_PRIVATE);
        String vpnProcessName = context.getPackageName() + ":vpn";
        // Pid 0 and max 0 request all retained exit records for any process of this package; the
        // loop then keeps only the ":vpn" process.
        Iterable exitInfos = activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0);
        ArrayList vpnExits = new ArrayList();
        for (Object exitRecord : exitInfos) {
            if (Intrinsics.areEqual(((ApplicationExitInfo) exitRecord).getProcessName(), vpnProcessName)) {
                vpnExits.add(exitRecord);
            }
        }
        // Newest timestamp among all VPN exits, whatever their reason, or 0 when there are none;
        // it becomes the next stored value.
        Iterator it = vpnExits.iterator();
        Long newestTs;
        if (!it.hasNext()) {
            newestTs = null;
        } else {
            newestTs = ((ApplicationExitInfo) it.next()).getTimestamp();
            while (it.hasNext()) {
                Long exitTs = ((ApplicationExitInfo) it.next()).getTimestamp();
                if (newestTs.compareTo(exitTs) < 0) {
                    newestTs = exitTs;
                }
            }
        }
        long newestExitTs = newestTs != null ? newestTs : 0L;
        // First run: store the newest timestamp and report nothing, so exits from before tracking
        // began are never sent.
        if (!sharedPreferences.contains(KEY_LAST_VPN_EXIT_TS)) {
            sharedPreferences.edit().putLong(KEY_LAST_VPN_EXIT_TS, newestExitTs).commit();
            Log.i("PendingNativeErrors", "vpn exit baseline recorded (" + vpnExits.size() + " records)");
            return emptyList;
        }
        long lastHandledTs = sharedPreferences.getLong(KEY_LAST_VPN_EXIT_TS, 0L);
        ArrayList exitEvents = new ArrayList();
        ArrayList newExits = new ArrayList();
        for (Object vpnExit : vpnExits) {
            // Strictly greater, so an exit at exactly the stored time counts as handled. Example:
            // stored 1000, exits at 1000 and 1500 → only 1500 is new.
            if (((ApplicationExitInfo) vpnExit).getTimestamp() > lastHandledTs) {
                newExits.add(vpnExit);
            }
        }
        // Oldest first, so events come out in the order the exits happened.
        for (ApplicationExitInfo exitInfo : (List<ApplicationExitInfo>) CollectionsKt.sortedWith(newExits, Comparator.comparingLong(ApplicationExitInfo::getTimestamp))) {
            int reason = exitInfo.getReason();
            // Only crash, native crash and ANR exits become events; other reasons are skipped but
            // still move the stored timestamp forward below.
            String label = reason != ApplicationExitInfo.REASON_CRASH ? reason != ApplicationExitInfo.REASON_CRASH_NATIVE ? reason != ApplicationExitInfo.REASON_ANR ? null : "ANR" : "CRASH_NATIVE" : "CRASH";
            if (label != null) {
                Map eventExtras = new LinkedHashMap();
                eventExtras.put("reason", label);
                eventExtras.put("status", String.valueOf(exitInfo.getStatus()));
                eventExtras.put("importance", String.valueOf(exitInfo.getImportance()));
                String description = exitInfo.getDescription();
                if (description == null) {
                    description = "";
                }
                eventExtras.put("description", StringsKt.take(description, 200));
                eventExtras.put("recorded_at", String.valueOf(exitInfo.getTimestamp()));
                Pair[] pairs = new Pair[4];
                pairs[0] = new Pair("code", "E3003");
                pairs[1] = new Pair("message", "vpn process exit: ".concat(label));
                pairs[2] = new Pair("level", "error");
                pairs[3] = new Pair("extras", eventExtras);
                // Same keys as the maps parseErrorLine returns, but the extras carry no process
                // entry.
                exitEvents.add(MapsKt.mapOf(pairs));
            }
        }
        // The stored value only grows; when every record is older, or there are none and
        // newestExitTs is 0, it is left unchanged.
        if (newestExitTs > lastHandledTs) {
            sharedPreferences.edit().putLong(KEY_LAST_VPN_EXIT_TS, newestExitTs).commit();
        }
        return exitEvents;
    }

    /**
     * Reads every queued file into at most 100 events and deletes the files afterwards.
     */
    public static final synchronized ArrayList drainPendingErrors(Context context) {
        // Events collected before a later failure are still returned; an outer failure only logs.
        ArrayList drained = new ArrayList();
        try {
            File queueDir = getQueueDir(context);
            if (queueDir == null) {
                return drained;
            }
            // Only PendingQueueMover runs under the file lock; the listing, reading and deleting
            // that follow touch only files named "draining…".
            withFileLock(queueDir, new PendingQueueMover(queueDir));
            // listFiles gives null when the directory can't be listed, which is handled below as
            // an empty list.
            File[] drainingFiles = queueDir.listFiles(file -> file.isFile() && file.getName().startsWith("draining"));
            List sortedFiles;
            if (drainingFiles != null) {
                // Files are read in name order, so the 100-event cap keeps events from files that
                // sort first.
                Comparator<File> comparator = Comparator.comparing(File::getName);
                if (drainingFiles.length != 0) {
                    drainingFiles = Arrays.copyOf(drainingFiles, drainingFiles.length);
                    if (drainingFiles.length > 1) {
                        Arrays.sort(drainingFiles, comparator);
                    }
                }
                sortedFiles = ArraysKt.asList(drainingFiles);
            } else {
                sortedFiles = EmptyList.INSTANCE;
            }
            int droppedCount = 0;
            for (Object item : sortedFiles) {
                File file = (File) item;
                try {
                    // Files over 256 KiB (262144 bytes) are not read but are still deleted below,
                    // so their events go unreported.
                    if (file.length() > 262144L) {
                        Log.w("PendingNativeErrors", "draining file too large (" + file.length() + " bytes), discard");
                    } else {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8), 8192);
                        try {
                            Sequence lineSequence = TextStreamsKt.lineSequence(bufferedReader);
                            for (Iterator lines = SequencesKt.constrainOnce(lineSequence).iterator(); lines.hasNext();) {
                                String line = (String) lines.next();
                                // Blank or unparsable lines give null and are skipped without
                                // counting toward the cap or the dropped count.
                                Map parsed = parseErrorLine(line);
                                if (parsed == null) {
                                    continue;
                                }
                                // Cap of 100 events per drain; later valid lines are only counted
                                // and go away with their file. Example: 130 valid lines → 100
                                // returned, 30 logged as dropped.
                                if (drained.size() < 100) {
                                    drained.add(parsed);
                                    continue;
                                }
                                droppedCount++;
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(bufferedReader, th);
                            throw th;
                        }
                        bufferedReader.close();
                    }
                } catch (Throwable readError) {
                    Log.w("PendingNativeErrors", "read draining file failed: " + readError.getClass().getSimpleName());
                }
                if (!file.delete()) {
                    Log.w("PendingNativeErrors", "delete draining file failed");
                }
            }
            if (droppedCount > 0) {
                Log.w("PendingNativeErrors", "drain limit 100 reached, dropped " + droppedCount);
            }
        } catch (Throwable drainError) {
            Log.w("PendingNativeErrors", "drain failed: " + drainError.getClass().getSimpleName());
        }
        return drained;
    }

    /** Maps "info" and "warning" to "warning", everything else to "error". */
    public static String normalizeLevel(String level) {
        // Root locale keeps the result independent of the device language. Example: "INFO" →
        // "warning", "debug" → "error". A null level throws, which appendError catches.
        String lowerCase = level.toLowerCase(Locale.ROOT);
        switch (lowerCase) {
            case "info":
            case "warning":
                return "warning";
            default:
                return "error";
        }
    }

    /**
     * Returns null for blank lines and for any line that isn't a JSON object; otherwise a map with
     * code, message, level and extras.
     */
    public static Map parseErrorLine(String line) {
        String parsedCode;
        String trimmed = StringsKt.trim((CharSequence) line).toString();
        if (trimmed.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(trimmed);
            // A missing, JSON null or empty code all come back as a null code.
            if (json.has("code") && !json.isNull("code")) {
                parsedCode = json.optString("code");
                if (parsedCode.length() == 0) {
                    parsedCode = null;
                }
            } else {
                parsedCode = null;
            }
            String parsedMessage = json.optString("message", "");
            String parsedLevel = json.optString("level", "error");
            String normalizedLevel = normalizeLevel(parsedLevel);
            Map eventExtras = new LinkedHashMap();
            JSONObject extrasJson = json.optJSONObject("extras");
            if (extrasJson != null) {
                Iterator<String> keyIterator = extrasJson.keys();
                while (keyIterator.hasNext()) {
                    String next = keyIterator.next();
                    // Every extra value is read back as a string.
                    eventExtras.put(next, extrasJson.optString(next, ""));
                }
            }
            long recordedTs = json.optLong("ts", 0L);
            // recorded_at is added only for a positive ts and replaces any stored extra with that
            // name.
            if (recordedTs > 0) {
                eventExtras.put("recorded_at", String.valueOf(recordedTs));
            }
            String parsedProcess = json.optString("process", "");
            // Lines without a process name are tagged "unknown".
            eventExtras.put("process", parsedProcess.length() == 0 ? "unknown" : parsedProcess);
            return MapsKt.mapOf(new Pair("code", parsedCode), new Pair("message", parsedMessage), new Pair("level", normalizedLevel), new Pair("extras", eventExtras));
        } catch (Throwable unused) {
            return null;
        }
    }

    public static File getQueueDir(Context context) {
        try {
            File file = new File(context.getFilesDir(), "native_errors");
            // The second exists() covers the directory being created by another thread or process
            // between the first check and mkdirs, in which case mkdirs returns false.
            if (file.exists() || file.mkdirs() || file.exists()) {
                return file;
            }
            Log.w("PendingNativeErrors", "create queue dir failed");
            return null;
        } catch (Throwable th) {
            Log.w("PendingNativeErrors", "queue dir unavailable: " + th.getClass().getSimpleName());
            return null;
        }
    }

    public static void writeCrashEvent(Context context, Thread thread, Throwable e) throws IOException {
        // The frames kept are the first 20 in the stack trace; deeper frames are dropped.
        StackTraceElement[] stackTrace = e.getStackTrace();
        int i = 0;
        List frames;
        if (20 < stackTrace.length) {
            ArrayList firstFrames = new ArrayList(20);
            int count = 0;
            for (StackTraceElement element : stackTrace) {
                firstFrames.add(element);
                if (++count == 20) {
                    break;
                }
            }
            frames = firstFrames;
        } else {
            frames = ArraysKt.toList(stackTrace);
        }
        // Frames are joined one per line with no count limit; each frame's text comes from
        // SwitchLambda(7).
        String stack = CollectionsKt.joinToString(frames, "\n", "", "", -1, "...", new SwitchLambda(7));
        Throwable cause = e.getCause();
        SwitchLambda nextCause = new SwitchLambda(8);
        Sequence causes;
        if (cause == null) {
            causes = SequencesKt.emptySequence();
        } else {
            // generateSequence stops once SwitchLambda(8) returns null; take(10) below bounds the
            // walk even if the chain never ends.
            causes = SequencesKt.<Throwable>generateSequence(cause, nextCause);
        }
        Sequence limitedCauses = SequencesKt.take(causes, 10);
        // cause chain as class names joined by " <- "
        StringBuilder builder = new StringBuilder();
        for (Iterator iterator = limitedCauses.iterator(); iterator.hasNext();) {
            Throwable causeItem = (Throwable) iterator.next();
            // The separator goes before every name but the first, so causes A then B give "A <-
            // B".
            if (++i > 1) {
                builder.append(" <- ");
            }
            builder.append(causeItem.getClass().getName());
        }
        String causeChain = builder.toString();
        Map eventExtras = new LinkedHashMap();
        eventExtras.put("exception", e.getClass().getName());
        eventExtras.put("thread", thread.getName());
        eventExtras.put("stack", stack);
        if (causeChain.length() > 0) {
            eventExtras.put("cause", causeChain);
        }
        // Passes through appendError, so the stack and cause strings are cut to 3000 chars there
        // and the event is written under the file lock.
        appendError(context, "E3003", "vpn process crashed: " + e.getClass().getSimpleName(), "error", eventExtras, "vpn");
    }

    /**
     * Runs the operation while holding the queue's lock file if it can be taken within 20 tries;
     * otherwise runs it without the lock.
     */
    public static void withFileLock(File queueDir, Function0 operation) {
        RandomAccessFile randomAccessFile = null;
        FileLock fileLock = null;
        try {
            randomAccessFile = new RandomAccessFile(new File(queueDir, LOCK_FILE_NAME), "rw");
            FileChannel channel = randomAccessFile.getChannel();
            int i = 0;
            // Up to 20 tryLock attempts with a 10 ms sleep after each of the first 19, so at most
            // about 190 ms of waiting before giving up.
            while (fileLock == null && i < 20) {
                try {
                    fileLock = channel.tryLock();
                } catch (OverlappingFileLockException unused) {
                    fileLock = null;
                }
                if (fileLock == null && ++i < 20) {
                    Thread.sleep(10L);
                }
            }
            if (fileLock == null) {
                Log.w("PendingNativeErrors", "queue lock busy, continue without it");
            }
        } catch (InterruptedException unused) {
            Thread.currentThread().interrupt();
            Log.w("PendingNativeErrors", "queue lock wait interrupted, continue without it");
        } catch (Throwable th) {
            Log.w("PendingNativeErrors", "queue lock unavailable: " + th.getClass().getSimpleName());
        }
        try {
            // The operation always runs, locked or not, so a busy lock never drops an event; its
            // exceptions reach the caller only after the cleanup below.
            operation.invoke();
        } finally {
            // The lock is released before the file is closed, and failures in either step are
            // ignored so they can't replace the operation's own outcome.
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (Throwable unused) {
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Throwable unused) {
                }
            }
        }
    }
}
