package com.apptimize;

import org.json.JSONObject;

/**
 * Holds one experiment state and keeps it in storage. A deferred holder writes only when asked to
 * ({@link #persist()}); the other writes on every change.
 */
class StateHolder {
    private static final String TAG = StateHolder.class.getSimpleName();
    static final String STORAGE_KEY = "experiment_state";

    private final HandleProvider db;
    private final Environment env;
    private final boolean deferred;
    private ExperimentState state;
    private boolean loaded;

    StateHolder(HandleProvider db, Environment env, boolean deferred) {
        this.db = db;
        this.env = env;
        this.deferred = deferred;
    }

    synchronized ExperimentState getState() {
        if (!loaded) {
            loaded = true;
            state = load();
        }
        return state;
    }

    synchronized void setState(ExperimentState state) {
        this.state = state;
        this.loaded = true;
        if (!deferred) {
            persist();
        }
    }

    /** Writes the held state to storage. */
    synchronized void persist() {
        if (!loaded) {
            return;
        }
        try {
            if (state == null) {
                db.getHolder().getSession().removeKey(STORAGE_KEY);
            } else {
                db.getHolder().getSession().saveValue(STORAGE_KEY, String.valueOf(state.toJson()));
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Could not store the experiment state", e);
            env.getErrorReporter().report(ErrorCode.STORE_ACCESS_FAILED);
        }
    }

    /** Drops the held state and its stored copy. */
    synchronized void clear() {
        state = null;
        loaded = true;
        persist();
    }

    private ExperimentState load() {
        try {
            String stored = db.getHolder().getSession().getString(STORAGE_KEY);
            return stored == null ? null : ExperimentState.fromJson(new JSONObject(stored), env);
        } catch (Exception e) {
            Logger.warn(TAG, "Could not read the stored experiment state", e);
            env.getErrorReporter().report(ErrorCode.STORE_ACCESS_FAILED);
            return null;
        }
    }
}
