/*
 * SQLite helper for one SDK database, paired with a buffered handle that runs its work on the
 * given executor. open() builds both and queues a warm-up task there, so the file is created or
 * opened before its first use. The schema holds a key/value table and an event table.
 */
package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Executor;

/**
 * One SDK database: a key/value table for the stored state and a table of recorded events.
 */
class DatabaseOpenHelper extends SQLiteOpenHelper implements HandleProvider {
    private static final String TAG = DatabaseOpenHelper.class.getSimpleName();
    /**
     * Raising this makes onUpgrade drop and recreate both tables, which deletes every stored value
     * and event.
     */
    private static final int VERSION = 1;
    static final String VALUES = "kv";
    static final String EVENTS = "events";

    /** Set while the database is opened ahead of its first use. */
    volatile boolean warming;
    private final BufferedDatabaseHandle holder;

    private DatabaseOpenHelper(Context context, String name, Executor executor) {
        super(context, name, null, VERSION);
        this.holder = new BufferedDatabaseHandle(this, executor);
    }

    /**
     * Opens the named database; it is created and opened on the executor, and pending writes are written there.
     */
    static HandleProvider open(Context context, String name, Executor executor) {
        DatabaseOpenHelper factory = new DatabaseOpenHelper(context, name, executor);
        // The warm-up is queued before the provider is returned, so on a serial executor it runs
        // ahead of any work queued later.
        executor.execute(new DatabaseWarmupTask(factory.holder));
        return factory;
    }

    @Override
    public DatabaseHandle getHolder() {
        return holder;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + VALUES + " (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE " + EVENTS
                + " (seq INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, body TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + VALUES);
        db.execSQL("DROP TABLE IF EXISTS " + EVENTS);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Logger.debug(TAG, "opened " + getDatabaseName() + (warming ? " ahead of use" : " on first use"));
    }
}
