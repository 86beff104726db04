/*
 * Tests a transport runtime's scheduling jobs against a real SQLite event store under Robolectric.
 * The jobs covered are event lookup and loading, deletion and drop counting, retry scheduling,
 * upload with cleanup and backoff, delay computation and main-thread recording. setUp wires one
 * store, an AlarmManager scheduler and a runtime whose backend records the ids of each batch it
 * receives and answers with the accept flag; all of them read the same fixed clock of 100_000.
 * Tests seed rows through raw SQL, run a job, then check the stored ids, the sent batches, the
 * next alarm's attempt number or the completion count.
 */
package scheduling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.os.Process;
import b2.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerScheduler;
import i2.EventStore;
import i2.PersistedEvent;
import i2.StoreConfig;
import io.sentry.android.core.internal.util.AndroidThreadChecker;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import com.google.android.datatransport.Priority;

@RunWith(RobolectricTestRunner.class)
public class TransportJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final HashMap<Priority, ConfigValue> values = new HashMap<>();
    private final List<List<Long>> sent = new ArrayList<>();
    /**
     * Decides whether the backend reports a batch as sent; sent.add always returns true, so this
     * flag alone decides.
     */
    private boolean accept = true;
    /**
     * Counts runs of done, which each upload task calls once it finishes.
     */
    private int completions;
    private final Runnable done = () -> completions++;
    private EventStore store;
    private TransportRuntime runtime;

    @Before
    public void setUp() {
        for (Priority priority : Priority.values()) {
            // Every priority gets the same values; the tests below see 1000 as the first-attempt
            // delay and 60_000 as the cap.
            values.put(priority, new ConfigValue(1000, 60_000, Collections.emptySet()));
        }
        store = new EventStore(app, "events.db", new StoreConfig(3, 50_000), () -> 100_000L);
        AlarmManagerScheduler scheduler = new AlarmManagerScheduler(app, new SchedulerConfig(() -> 100_000L, values));
        // The backend records the ids of each batch before answering with accept.
        runtime = new TransportRuntime(app, store, scheduler, events -> sent.add(ids(events)) && accept);
    }

    private static TransportContext context(String backend, Priority priority) {
        return new TransportContext(backend, null, priority);
    }

    private long insert(String sql, Object... args) {
        SQLiteStatement statement = store.getDb().compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            statement.bindString(i + 1, String.valueOf(args[i]));
        }
        return statement.executeInsert();
    }

    private long storeContext(String backend, Priority priority) {
        // The priority is stored as its ordinal.
        return insert("INSERT INTO transport_contexts (backend_name, priority) VALUES (?, ?)", backend, priority.ordinal());
    }

    private long storeEvent(long contextId, long time) {
        // Every event gets the same transport name and a one-byte payload; only its context and
        // timestamp vary.
        return insert("INSERT INTO events (context_id, transport_name, timestamp_ms, payload) VALUES (?, 't', ?, x'01')", contextId, time);
    }

    private static List<Long> ids(Iterable events) {
        List<Long> ids = new ArrayList<>();
        for (Object event : events) {
            ids.add(((PersistedEvent) event).id);
        }
        return ids;
    }

    private List<Long> storedIds() {
        // Kind 1 loads one batch for cct at default priority; here it serves to list the events
        // still stored.
        return ids((List) new EventLookupCallable(runtime, context("cct", Priority.DEFAULT), 1).call());
    }

    /** The attempt number of the alarm the scheduler set, or -1 when none was set. */
    private int scheduledAttempt() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The attempt number travels in the alarm intent's attemptNumber extra.
        return alarm == null ? -1 : shadowOf(alarm.operation).getSavedIntent().getIntExtra("attemptNumber", -1);
    }

    @Test
    public void lookupAnswersAndLoadsOneBatchRequestedPriorityFirst() {
        long def = storeContext("cct", Priority.DEFAULT);
        long low = storeContext("cct", Priority.VERY_LOW);
        long high = storeContext("cct", Priority.HIGHEST);
        long other = storeContext("other", Priority.DEFAULT);
        long d1 = storeEvent(def, 1);
        long d2 = storeEvent(def, 2);
        storeEvent(high, 3);
        storeEvent(other, 4);
        long l1 = storeEvent(low, 5);
        // Metadata row for l1, expected back on the loaded event.
        insert("INSERT INTO event_metadata (event_id, name, value) VALUES (?, 'k', 'v')", l1);

        // Kind 0 answers whether events are pending for the given context.
        assertEquals(true, new EventLookupCallable(runtime, context("cct", Priority.VERY_LOW), 0).call());
        assertEquals(false, new EventLookupCallable(runtime, context("none", Priority.DEFAULT), 0).call());

        List batch = (List) new EventLookupCallable(runtime, context("cct", Priority.VERY_LOW), 1).call();
        // The batch holds the requested priority's event first, then the default events in insert
        // order; the HIGHEST event and the other backend's event are not in it.
        assertEquals(List.of(l1, d1, d2), ids(batch));
        assertEquals(Map.of("k", "v"), ((PersistedEvent) batch.get(0)).event.metadata);
    }

    @Test
    public void callDeletesGivenEventsAndRecordsDropsPerSource() {
        long ctx = storeContext("cct", Priority.DEFAULT);
        storeEvent(ctx, 1);
        long e2 = storeEvent(ctx, 2);
        storeEvent(ctx, 3);
        List batch = (List) new EventLookupCallable(runtime, context("cct", Priority.DEFAULT), 1).call();
        // Kind 0 deletes the given events, here the first and last of three; the empty list that
        // follows deletes nothing.
        new CallbackAdapter(runtime, 0, List.of(batch.get(0), batch.get(2))).call();
        new CallbackAdapter(runtime, 0, List.of()).call();
        assertEquals(List.of(e2), storedIds());

        HashMap<String, Integer> drops = new HashMap<>(Map.of("a", 2, "b", 1));
        new CallbackAdapter(runtime, 1, drops).call();
        // Kind 1 adds each source's count to that source's stored total: a ends at 2 + 3 = 5, and
        // b stays at 1.
        new CallbackAdapter(runtime, 1, new HashMap<>(Map.of("a", 3))).call();
        String count = "SELECT events_dropped_count FROM log_event_dropped WHERE log_source = ? AND reason = 'INVALID_PAYLOD'";
        assertEquals(5, DatabaseUtils.longForQuery(store.getDb(), count, new String[]{"a"}));
        assertEquals(1, DatabaseUtils.longForQuery(store.getDb(), count, new String[]{"b"}));
    }

    @Test
    public void retryCallableSchedulesNextAttempt() {
        // Schedules the next attempt, 2 + 1 = 3.
        new RetryCallable(runtime, context("cct", Priority.DEFAULT), 2).call();
        assertEquals(3, scheduledAttempt());
    }

    @Test
    public void uploadRetryTaskCleansUpThenUploadsWithSameAttemptWhenConnected() {
        long ctx = storeContext("cct", Priority.DEFAULT);
        storeEvent(ctx, 10_000);
        long fresh = storeEvent(ctx, 90_000);
        // With the clock at 100_000, the event at 10_000 is cleaned up without being sent and the
        // one at 90_000 is sent alone; a successful upload schedules no alarm.
        new UploadRetryTask(runtime, context("cct", Priority.DEFAULT), 2, done).run();
        assertEquals(List.of(List.of(fresh)), sent);
        assertEquals(List.of(), storedIds());
        assertEquals(-1, scheduledAttempt());

        storeEvent(ctx, 90_000);
        accept = false;
        // A refused batch reschedules with attempt 3, one past the task's own attempt, and done
        // runs on both paths.
        new UploadRetryTask(runtime, context("cct", Priority.DEFAULT), 2, done).run();
        assertEquals(3, scheduledAttempt());
        assertEquals(2, completions);
    }

    @Test
    public void uploadRetryTaskReschedulesWhenOffline() {
        long ctx = storeContext("cct", Priority.DEFAULT);
        storeEvent(ctx, 90_000);
        // With no active network, nothing is sent, attempt 5 is scheduled and done still runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new UploadRetryTask(runtime, context("cct", Priority.DEFAULT), 4, done).run();
        assertEquals(List.of(), sent);
        assertEquals(5, scheduledAttempt());
        assertEquals(1, completions);
    }

    @Test
    public void uploadRetryTaskReschedulesWhenGuardIsHeld() {
        long ctx = storeContext("cct", Priority.DEFAULT);
        storeEvent(ctx, 90_000);
        SQLiteDatabase holder = SQLiteDatabase.openDatabase(app.getDatabasePath("events.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A second connection holding a transaction keeps the task from using the store, so it
        // reschedules instead of uploading.
        holder.beginTransaction();
        try {
            new UploadRetryTask(runtime, context("cct", Priority.DEFAULT), 1, done).run();
        } finally {
            holder.endTransaction();
            holder.close();
        }
        assertEquals(List.of(), sent);
        assertEquals(2, scheduledAttempt());
        assertEquals(1, completions);
    }

    @Test
    public void computeDelayBacksOffBetweenTimeLeftAndCap() {
        SchedulerConfig config = new SchedulerConfig(() -> 100_000L, values);
        // With the time equal to the clock, the first attempt waits the base delay of 1000.
        assertEquals(1000, config.computeDelay(Priority.DEFAULT, 100_000, 1));
        // By attempt 3 the delay has grown to 10_905.
        assertEquals(10_905, config.computeDelay(Priority.DEFAULT, 100_000, 3));
        // A time left of 20_000 outweighs the base delay for attempt 1.
        assertEquals(20_000, config.computeDelay(Priority.DEFAULT, 120_000, 1));
        // Attempt 6 is held at the cap of 60_000, and so is a time left of 400_000 in the next
        // line.
        assertEquals(60_000, config.computeDelay(Priority.DEFAULT, 100_000, 6));
        assertEquals(60_000, config.computeDelay(Priority.DEFAULT, 500_000, 1));
    }

    @Test
    public void dispatchTaskKindOneRecordsTheThreadThatRunsIt() throws InterruptedException {
        // Saved so the global can be restored after the task overwrites it.
        long mainThread = AndroidThreadChecker.mainThreadSystemId;
        long[] tid = {0};
        Thread thread = new Thread(() -> {
            // Kind 1 records the thread that runs it as the main thread.
            new DispatchTask(1).run();
            tid[0] = Process.myTid();
        });
        thread.start();
        thread.join();
        assertEquals(tid[0], AndroidThreadChecker.mainThreadSystemId);
        // Restores the global so other tests see the real main thread again.
        AndroidThreadChecker.mainThreadSystemId = mainThread;
        assertTrue(tid[0] != Process.myTid());
    }
}
