/*
 * Holds the tag booleans in memory and stores them under one key. The constructor loads the last
 * stored set. updateTags evaluates every tag the config defines against a snapshot, replaces the
 * whole map, and saves it only when the map changed. getToggles hands out a fixed copy. Every
 * access except construction is synchronized.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feature toggles ("tags") of the user: the config defines each tag as a fixed boolean or as a rule set that
 * is evaluated for the user. Persisted so that targeting has them before the first evaluation of a launch.
 */
class StateStore {
    private static final String TAG = StateStore.class.getSimpleName();
    static final String STORAGE_KEY = "feature_toggles";

    private final StoredValue stored;
    private final Environment env;
    /**
     * Updates replace this map as a whole; the only thing that ever fills it in place is the
     * constructor's load.
     */
    private Map<String, Boolean> toggles = new HashMap<String, Boolean>();

    StateStore(HandleProvider db, Environment env) {
        this.stored = new StoredValue(db, env, STORAGE_KEY);
        this.env = env;
        // A stored value that is not a boolean ends the read at that point, and the names put
        // before it stay. JSON key order is not defined.
        stored.load(new StoredValue.Reader() {
            @Override
            public void read(String text) throws JSONException {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String name = it.next();
                    toggles.put(name, json.getBoolean(name));
                }
            }
        });
    }

    synchronized Map<String, Boolean> getToggles() {
        // A copy is made so that callers never see a later update change the map under them.
        return Collections.unmodifiableMap(new HashMap<String, Boolean>(toggles));
    }

    /** Evaluates the config's tag definitions for the user; no definitions clear the toggles. */
    synchronized void updateTags(JSONObject tagData, ExperimentSnapshot state) {
        final Map<String, Boolean> updated = new HashMap<String, Boolean>();
        // A null tag definition leaves the map empty, which clears all toggles and stores {}.
        if (tagData != null) {
            for (Iterator<String> it = tagData.keys(); it.hasNext(); ) {
                String name = it.next();
                updated.put(name, evaluate(name, tagData.opt(name), state));
            }
        }
        // An evaluation that gives the same map skips the write entirely.
        if (updated.equals(toggles)) {
            return;
        }
        toggles = updated;
        // The saved text is a JSON object of booleans, the same shape the constructor reads.
        stored.save(new Callable<String>() {
            @Override
            public String call() {
                return new JSONObject(updated).toString();
            }
        });
    }

    private boolean evaluate(String name, Object definition, ExperimentSnapshot state) {
        if (definition instanceof Boolean) {
            return (Boolean) definition;
        }
        // Anything other than a boolean or an object, such as the string "true" or a number, makes
        // the tag false with a warning.
        if (!(definition instanceof JSONObject)) {
            Logger.warn(TAG, "Tag " + name + " has no boolean or rule set definition");
            return false;
        }
        try {
            // Every condition must return TRUE. A null or false result fails the tag, and a rule
            // set with no conditions passes it.
            for (Condition condition : RuleSet.parse((JSONObject) definition, env).getRules()) {
                if (!Boolean.TRUE.equals(condition.evaluate(state))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.warn(TAG, "Could not evaluate tag " + name, e);
            return false;
        }
    }
}
