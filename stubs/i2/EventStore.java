// Stand-in for datatransport's SQLiteEventStore (transport-runtime 3.3.0 has the called members, not public):
// there toIdList, loadEvents and getTransportContextId (not static) are private, getDb and inTransaction
// package-private. On Android's SQLite; it is also the drop-count store and the synchronization guard. Tables
// events and event_metadata as the scheduling code's SQL names them, plus transport_contexts and
// log_event_dropped of its own.
package i2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import b2.EventInternal;
import b2.TransportContext;

import e2.DropReason;

import j2.CriticalSection;
import j2.GuardException;
import j2.SynchronizationGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import k2.Clock;

public final class EventStore extends SQLiteOpenHelper implements EventStorage, MetricsStore, SynchronizationGuard {
    public final StoreConfig config;
    private final Clock clock;

    public EventStore(Context context, String name, StoreConfig config, Clock clock) {
        // Version 1 with an empty onUpgrade and fewer columns than datatransport's schema, which
        // has no uptime, code or attempt-count columns here. Datatransport's schema manager
        // migrates across several versions.
        super(context, name, null, 1);
        this.config = config;
        this.clock = clock;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL REFERENCES transport_contexts(_id) ON DELETE CASCADE,"
                + " transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB NOT NULL)");
        db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL REFERENCES events(_id) ON DELETE CASCADE,"
                + " name TEXT NOT NULL, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL, events_dropped_count INTEGER NOT NULL,"
                + " PRIMARY KEY (log_source, reason))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    /** The ids of the given PersistedEvents as "(1,2,3)". */
    public static String toIdList(Iterable events) {
        StringBuilder ids = new StringBuilder("(");
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            ids.append(((PersistedEvent) iterator.next()).id);
            if (iterator.hasNext()) {
                ids.append(',');
            }
        }
        return ids.append(')').toString();
    }

    /** The stored row id of the context, or null when it has none. */
    public static Long getTransportContextId(SQLiteDatabase db, TransportContext transportContext) {
        String extras = transportContext.extras == null ? null : Base64.encodeToString(transportContext.extras, Base64.NO_WRAP);
        Cursor cursor = extras == null
                ? db.rawQuery("SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ? AND extras IS NULL",
                        new String[]{transportContext.backendName, String.valueOf(transportContext.priority.ordinal())})
                : db.rawQuery("SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ? AND extras = ?",
                        new String[]{transportContext.backendName, String.valueOf(transportContext.priority.ordinal()), extras});
        try {
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** At most limit events of exactly this context, oldest row first, without their metadata. */
    public ArrayList loadEvents(SQLiteDatabase db, TransportContext transportContext, int limit) {
        ArrayList events = new ArrayList<>();
        Long contextId = getTransportContextId(db, transportContext);
        if (contextId == null) {
            return events;
        }
        Cursor cursor = db.rawQuery("SELECT _id, transport_name, timestamp_ms, payload FROM events WHERE context_id = ? ORDER BY _id LIMIT ?",
                new String[]{contextId.toString(), String.valueOf(limit)});
        try {
            while (cursor.moveToNext()) {
                EventInternal event = new EventInternal(cursor.getString(1), cursor.getLong(2), cursor.getBlob(3), new HashMap<>());
                events.add(new PersistedEvent(cursor.getLong(0), transportContext, event));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    @Override
    public void recordLogEventDropped(long count, DropReason reason, String logSource) {
        inTransaction(db -> {
            ((SQLiteDatabase) db).execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", new Object[]{logSource, reason.name()});
            ((SQLiteDatabase) db).execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                    new Object[]{count, logSource, reason.name()});
            return null;
        });
    }

    public Object inTransaction(DatabaseFunction function) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            Object result = function.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** The guard is an exclusive transaction; one that can't be begun (the database is locked) is a GuardException. */
    @Override
    public Object runCriticalSection(CriticalSection section) {
        SQLiteDatabase db = getDb();
        try {
            // A locked database fails at once here. Datatransport retries beginTransaction until
            // its critical-section timeout runs out, then gives up.
            db.beginTransaction();
        } catch (SQLiteDatabaseLockedException e) {
            throw new GuardException("Timed out while trying to acquire the lock.", e);
        }
        try {
            Object result = section.call();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int cleanUp() {
        // This only deletes. Datatransport's cleanUp also counts the expired events per transport
        // name and records them as dropped for being too old, all within one transaction.
        return getDb().delete("events", "timestamp_ms < ?", new String[]{String.valueOf(this.clock.getTime() - this.config.eventCleanUpAge)});
    }
}
