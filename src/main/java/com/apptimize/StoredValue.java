/*
 * Reads and writes one string under a fixed key of the session that the provider's holder returns.
 * Every failure is logged, and the same error code is reported. A failed load leaves the caller's
 * defaults in place, and a failed save leaves memory ahead of storage.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * The text a store keeps in the SDK's database under its key. A failed read or write is logged and reported,
 * and the store goes on with what it holds.
 */
final class StoredValue {
    private static final String TAG = StoredValue.class.getSimpleName();

    interface Reader {
        /**
         * The reader may throw anything, so that parsing failures reach load's catch and are
         * handled as a failed read.
         */
        void read(String stored) throws Exception;
    }

    private final HandleProvider db;
    private final Environment env;
    private final String key;

    StoredValue(HandleProvider db, Environment env, String key) {
        this.db = db;
        this.env = env;
        this.key = key;
    }

    /** Hands the stored text, if there is any, to the reader. */
    void load(Reader reader) {
        try {
            // getHolder is called on every access, so each read and write uses whatever holder the
            // provider gives at that moment.
            String stored = db.getHolder().getSession().getString(key);
            // With nothing stored, the reader is never called and the store keeps its defaults.
            if (stored != null) {
                reader.read(stored);
            }
        } catch (Exception e) {
            fail("read", e);
        }
    }

    /** Stores the text the writer gives; null removes the stored text. */
    void save(Callable<String> writer) {
        try {
            String value = writer.call();
            // A null from the writer removes the key, so a later load finds nothing instead of
            // stale text.
            if (value == null) {
                db.getHolder().getSession().removeKey(key);
            } else {
                db.getHolder().getSession().saveValue(key, value);
            }
        } catch (Exception e) {
            fail("store", e);
        }
    }

    private void fail(String action, Exception e) {
        Logger.warn(TAG, "Could not " + action + " the stored " + key, e);
        // Reads and writes report the same code; only the log line says which of them failed.
        env.getErrorReporter().report(ErrorCode.STORE_ACCESS_FAILED);
    }
}
