/*
 * Buffers writes to one SQLite database in memory and writes them in batches. saveValue, removeKey
 * and saveEvents fill the pending buffers and queue a single background flush. Every read either
 * checks the pending values or flushes first, so callers see their own writes. flush writes
 * everything in one transaction and clears the buffers only when that succeeds. All public methods
 * lock this object, so two threads never touch the buffers at once.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handle of one SDK database. Values and events are taken at once and written to disk on the executor
 * (or by {@link #flush()}); reads see the pending writes. The read view ({@link #getConfig()}) and the
 * read/write session ({@link #getSession()}) are this same object.
 */
final class BufferedDatabaseHandle implements DatabaseHandle, EventStore {
    private static final String TAG = BufferedDatabaseHandle.class.getSimpleName();

    /**
     * Opens the database; close releases it after a last flush.
     */
    final DatabaseOpenHelper outer;
    private final Executor executor;
    /** Values to write; a null value removes the key. */
    private final Map<String, String> pendingValues = new LinkedHashMap<String, String>();
    /**
     * Event JSON waiting to be inserted, in the order saveEvents received it.
     */
    private final List<JSONObject> pendingEvents = new ArrayList<JSONObject>();
    /**
     * Set while a flush task is queued and has not yet started, so a burst of writes queues one
     * task rather than one per write.
     */
    private boolean flushQueued;

    BufferedDatabaseHandle(DatabaseOpenHelper outer, Executor executor) {
        this.outer = outer;
        this.executor = executor;
    }

    @Override
    public EventSource getConfig() {
        return this;
    }

    @Override
    public EventStore getSession() {
        return this;
    }

    @Override
    public void stop() {
        close();
    }

    @Override
    public synchronized void saveValue(String key, String value) {
        // Insertion order is kept, so a key saved twice keeps its first position with its last
        // value.
        pendingValues.put(key, value);
        queueFlush();
    }

    @Override
    public synchronized void removeKey(String key) {
        // The null marker makes getString answer null at once and makes flush delete the stored
        // row.
        pendingValues.put(key, null);
        queueFlush();
    }

    @Override
    public synchronized String getString(String key) {
        // containsKey is used rather than checking get for null, so a pending removal hides the
        // row that is still on disk.
        if (pendingValues.containsKey(key)) {
            return pendingValues.get(key);
        }
        Cursor cursor = outer.getReadableDatabase().query(DatabaseOpenHelper.VALUES, new String[]{"value"},
                "key = ?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized void saveEvents(List<BaseEvent> events) {
        for (BaseEvent event : events) {
            try {
                // An event whose toJson fails is logged and skipped; the rest of the list is still
                // queued.
                pendingEvents.add(event.toJson());
            } catch (JSONException e) {
                Logger.warn(TAG, "Could not store event " + event.getEventType(), e);
            }
        }
        queueFlush();
    }

    /** Removes the given events (sent to the server) from the store. */
    @Override
    public synchronized void sendEvents(List<JSONObject> events) {
        // Flushing first puts pending events on disk before the deletes. Otherwise a later flush
        // could insert an event that was already sent.
        flush();
        SQLiteDatabase db = outer.getWritableDatabase();
        db.beginTransaction();
        try {
            for (JSONObject event : events) {
                // Events are matched by the id that BaseEvent.idOf reads from their JSON; an id
                // not in the table deletes nothing.
                db.delete(DatabaseOpenHelper.EVENTS, "uuid = ?", new String[]{BaseEvent.idOf(event)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized List<JSONObject> getEvents() {
        return readEvents(null);
    }

    @Override
    public synchronized JSONObject getFirst() {
        // A limit of "1" with ordering by seq gives the oldest stored event, or null when the
        // table is empty.
        List<JSONObject> first = readEvents("1");
        return first.isEmpty() ? null : first.get(0);
    }

    @Override
    public synchronized int size() {
        // Flushes first so the count includes pending events.
        flush();
        return (int) DatabaseUtils.queryNumEntries(outer.getReadableDatabase(), DatabaseOpenHelper.EVENTS);
    }

    @Override
    public synchronized void flush() {
        // With nothing to write, no database is opened.
        if (pendingValues.isEmpty() && pendingEvents.isEmpty()) {
            return;
        }
        SQLiteDatabase db = outer.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
                if (entry.getValue() == null) {
                    db.delete(DatabaseOpenHelper.VALUES, "key = ?", new String[]{entry.getKey()});
                } else {
                    ContentValues row = new ContentValues();
                    row.put("key", entry.getKey());
                    row.put("value", entry.getValue());
                    // CONFLICT_REPLACE: a row that conflicts with a stored one replaces it, so the
                    // newer value wins.
                    db.insertWithOnConflict(DatabaseOpenHelper.VALUES, null, row, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            for (JSONObject event : pendingEvents) {
                ContentValues row = new ContentValues();
                row.put("uuid", BaseEvent.idOf(event));
                row.put("body", event.toString());
                // CONFLICT_IGNORE: a conflicting row is skipped, and the stored copy stays as it
                // was.
                db.insertWithOnConflict(DatabaseOpenHelper.EVENTS, null, row, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
            // The buffers are cleared only after the transaction is marked successful. If a write
            // throws, they stay and the next flush tries them again.
            pendingValues.clear();
            pendingEvents.clear();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void close() {
        // Flushes before closing so buffered writes are not lost.
        flush();
        outer.close();
    }

    private List<JSONObject> readEvents(String limit) {
        flush();
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor cursor = outer.getReadableDatabase().query(DatabaseOpenHelper.EVENTS, new String[]{"body"},
                null, null, null, null, "seq", limit);
        try {
            while (cursor.moveToNext()) {
                try {
                    events.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    // A stored body that no longer parses is skipped but not deleted, so it stays
                    // in the table.
                    Logger.warn(TAG, "Skipping an unreadable stored event", e);
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    private void queueFlush() {
        // Always called with the lock held, so the check and set of flushQueued cannot race.
        if (flushQueued) {
            return;
        }
        flushQueued = true;
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    flushInBackground();
                }
            });
        } catch (RejectedExecutionException e) {
            // If the executor refuses the task, the flush runs here on the calling thread. The
            // lock is reentrant, so this works from inside saveValue.
            flushInBackground();
        }
    }

    private synchronized void flushInBackground() {
        // Cleared before flushing, so writes made during or after this flush queue a new task.
        flushQueued = false;
        try {
            flush();
        } catch (RuntimeException e) {
            Logger.error(TAG, "Could not write to " + outer.getDatabaseName(), e);
        }
    }
}
