/*
 * Keeps the exposure attribute maps in memory, loads them from the stored value under "exposures"
 * when constructed, and saves the whole list again as a JSON array of objects after each new
 * entry. Reads and writes hold this object's lock, and a map equal in content to a recorded one is
 * dropped.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiments the user was exposed to, one attribute map each, persisted across launches.
 */
class ExposureStore {
    static final String STORAGE_KEY = "exposures";

    private final StoredValue stored;
    private final List<Map<String, Object>> experiments = new ArrayList<Map<String, Object>>();

    ExposureStore(HandleProvider db, Environment env) {
        stored = new StoredValue(db, env, STORAGE_KEY);
        stored.load(new StoredValue.Reader() {
            @Override
            public void read(String text) throws JSONException {
                // Each stored element becomes a map of plain Java values through JsonMapper.
                JSONArray json = new JSONArray(text);
                for (int i = 0; i < json.length(); i++) {
                    experiments.add(JsonMapper.toMap(json.getJSONObject(i)));
                }
            }
        });
    }

    synchronized List<Map<String, Object>> getExperiments() {
        // A copy of the list, so callers can't add or remove entries; the maps themselves are
        // shared.
        return new ArrayList<Map<String, Object>>(experiments);
    }

    /** Records an exposure unless an equal one is already recorded. */
    synchronized void addExperiment(Map<String, Object> exposure) {
        // contains uses Map.equals, so a map with the same keys and values as a recorded one
        // counts as a duplicate and triggers no save.
        if (exposure == null || experiments.contains(exposure)) {
            return;
        }
        experiments.add(exposure);
        // The whole list is written each time, not just the new entry.
        stored.save(new Callable<String>() {
            @Override
            public String call() {
                JSONArray json = new JSONArray();
                for (Map<String, Object> entry : experiments) {
                    json.put(new JSONObject(entry));
                }
                return json.toString();
            }
        });
    }
}
