/*
 * Keeps a persisted map from test id to time, loaded once at construction and written back after
 * each change. markEnrolled adds a test the first time it is seen. update keeps the entries of the
 * tests in a snapshot and drops the others. Every method is synchronized on this store.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted enrollment record of the user's tests: when each running test was first active for the user, and
 * when the user first took part in it.
 */
class EnrollmentStore {
    static final String STORAGE_KEY = "test_enrollment";

    private final StoredValue stored;
    /**
     * Starts empty and is replaced by the stored map when one can be loaded.
     */
    private LongMapStore store = new LongMapStore();

    EnrollmentStore(HandleProvider db, Environment env) {
        stored = new StoredValue(db, env, STORAGE_KEY);
        stored.load(new StoredValue.Reader() {
            @Override
            public void read(String text) throws JSONException {
                store = LongMapStore.fromJson(new JSONObject(text));
            }
        });
    }

    /** @return true if this is the user's first participation in the test */
    synchronized boolean markEnrolled(long testId) {
        // addIfAbsent keeps the first time stamp, so later calls for the same test return false
        // and write nothing.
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
        // A null snapshot leaves the records unchanged.
        if (snapshot == null) {
            return;
        }
        // updateKeys reports whether the key set changed, so an unchanged snapshot causes no
        // write.
        if (store.updateKeys(snapshot.getIds(), System.currentTimeMillis())) {
            save();
        }
    }

    private void save() {
        // The JSON text is built from the store whenever StoredValue runs the callable.
        stored.save(new Callable<String>() {
            @Override
            public String call() throws JSONException {
                return store.toJson().toString();
            }
        });
    }
}
