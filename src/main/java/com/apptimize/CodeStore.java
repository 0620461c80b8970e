package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * Persisted enrollment record of the user's tests: when each running test was first active for the user, and
 * when the user first took part in it.
 */
class CodeStore {
    private static final String TAG = CodeStore.class.getSimpleName();
    static final String STORAGE_KEY = "test_enrollment";

    private final HandleProvider db;
    private final Environment env;
    private LongMapStore store;

    CodeStore(HandleProvider db, Environment env) {
        this.db = db;
        this.env = env;
        this.store = load();
    }

    /** @return true if this is the user's first participation in the test */
    synchronized boolean markEnrolled(long testId) {
        boolean firstTime = store.addIfAbsent(testId, System.currentTimeMillis());
        if (firstTime) {
            save();
        }
        return firstTime;
    }

    synchronized boolean hasParticipated(long testId) {
        return store.containsKey(testId);
    }

    /** @return test id to the time the test first became active for the user */
    synchronized Map<Long, Long> getEnrollTimes() {
        return store.getActive();
    }

    /** Keeps the records of the tests in the snapshot and drops those of tests that no longer run. */
    synchronized void update(SyncSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        if (store.updateKeys(snapshot.getIds(), System.currentTimeMillis())) {
            save();
        }
    }

    private LongMapStore load() {
        try {
            String stored = db.getHolder().getSession().getString(STORAGE_KEY);
            if (stored != null) {
                return LongMapStore.fromJson(new JSONObject(stored));
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Could not read the enrollment record", e);
            env.getErrorReporter().report(ErrorCode.STORE_ACCESS_FAILED);
        }
        return new LongMapStore();
    }

    private void save() {
        try {
            db.getHolder().getSession().saveValue(STORAGE_KEY, store.toJson().toString());
        } catch (Exception e) {
            Logger.warn(TAG, "Could not store the enrollment record", e);
            env.getErrorReporter().report(ErrorCode.STORE_ACCESS_FAILED);
        }
    }
}
