/*
 * Work against the event store for one transport context, run as a critical section. Kind 0
 * answers whether any stored event exists for that context. Any other kind loads a batch of events
 * with metadata by running CallbackAdapter.apply through the store's inTransaction. The runtime
 * and context are captured at construction.
 */
package scheduling;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import i2.EventStore;

import j2.CriticalSection;

public final class EventLookupCallable implements CriticalSection {
    public final int kind;
    public final TransportRuntime runtime;
    public final b2.TransportContext transportContext;

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                b2.TransportContext transportContext = this.transportContext;
                EventStore eventStore = (EventStore) this.runtime.eventStore;
                SQLiteDatabase database = eventStore.getDb();
                // The context-id lookup and the existence query share one transaction.
                // endTransaction in finally ends it even when a query throws, and commits only
                // after setTransactionSuccessful.
                database.beginTransaction();
                Boolean hasEvents;
                try {
                    Long contextId = EventStore.getTransportContextId(database, transportContext);
                    // An unknown context has no events, so the answer is false without a second
                    // query.
                    if (contextId == null) {
                        hasEvents = Boolean.FALSE;
                    } else {
                        Cursor cursor = eventStore.getDb()
                                .rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                                new String[]{contextId.toString()});
                        try {
                            hasEvents = cursor.moveToNext();
                        } finally {
                            cursor.close();
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return hasEvents;
            }
            default: {
                EventStore eventStore = (EventStore) this.runtime.eventStore;
                return eventStore.inTransaction(new CallbackAdapter(eventStore, 2, this.transportContext));
            }
        }
    }

    public EventLookupCallable(TransportRuntime transportRuntime, b2.TransportContext transportContext, int kind) {
        this.kind = kind;
        this.runtime = transportRuntime;
        this.transportContext = transportContext;
    }
}
