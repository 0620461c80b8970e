/*
 * Loads the stored state lazily on the first getState call and keeps it in memory. setState and
 * clear mark the holder as loaded. persist writes the held state, or removes it when the state is
 * null, but only after a load or a set has happened.
 */
package com.apptimize;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one experiment state and keeps it in storage. A deferred holder writes only when asked to
 * ({@link #persist()}); the other writes on every change.
 */
class StateHolder {
    static final String STORAGE_KEY = "experiment_state";

    private final StoredValue stored;
    private final Environment env;
    private final boolean deferred;
    private ExperimentState state;
    /**
     * This flag tells "not read yet" apart from "read and empty". With loaded true and a null
     * state, nothing was stored, or the state was cleared, and no further read happens.
     */
    private boolean loaded;

    StateHolder(HandleProvider db, Environment env, boolean deferred) {
        this.stored = new StoredValue(db, env, STORAGE_KEY);
        this.env = env;
        this.deferred = deferred;
    }

    synchronized ExperimentState getState() {
        if (!loaded) {
            // The flag is set before loading, so a failed read, which StoredValue only logs, is
            // not retried. The state then stays null.
            loaded = true;
            stored.load(new StoredValue.Reader() {
                @Override
                public void read(String text) throws JSONException {
                    state = ExperimentState.fromJson(new JSONObject(text), env);
                }
            });
        }
        return state;
    }

    synchronized void setState(ExperimentState state) {
        this.state = state;
        this.loaded = true;
        // A deferred holder keeps the change in memory until persist is called.
        if (!deferred) {
            persist();
        }
    }

    /** Writes the held state to storage. */
    synchronized void persist() {
        // Before any load or set this does nothing, so the null that has not yet been read can
        // never overwrite the stored state.
        if (loaded) {
            stored.save(new Callable<String>() {
                @Override
                public String call() throws JSONException {
                    // Returning null makes StoredValue.save remove the key.
                    return state == null ? null : String.valueOf(state.toJson());
                }
            });
        }
    }

    /** Drops the held state and its stored copy. */
    synchronized void clear() {
        state = null;
        // Setting loaded lets persist run, so the stored copy is removed even for a deferred
        // holder that was never read.
        loaded = true;
        persist();
    }
}
