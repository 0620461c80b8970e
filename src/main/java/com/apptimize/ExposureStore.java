package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The experiments the user was exposed to, one attribute map each, persisted across launches.
 */
class ExposureStore {
    private static final String TAG = ExposureStore.class.getSimpleName();
    static final String STORAGE_KEY = "exposures";

    private final HandleProvider db;
    private final Environment env;
    private final List<Map<String, Object>> experiments = new ArrayList<Map<String, Object>>();

    ExposureStore(HandleProvider db, Environment env) {
        this.db = db;
        this.env = env;
        load();
    }

    synchronized List<Map<String, Object>> getExperiments() {
        return new ArrayList<Map<String, Object>>(experiments);
    }

    /** Records an exposure unless an equal one is already recorded. */
    synchronized void addExperiment(Map<String, Object> exposure) {
        if (exposure == null || experiments.contains(exposure)) {
            return;
        }
        experiments.add(exposure);
        try {
            JSONArray json = new JSONArray();
            for (Map<String, Object> entry : experiments) {
                json.put(new JSONObject(entry));
            }
            db.getHolder().getSession().saveValue(STORAGE_KEY, json.toString());
        } catch (Exception e) {
            Logger.warn(TAG, "Could not store the exposures", e);
            env.getErrorReporter().report(ErrorCode.STORE_ACCESS_FAILED);
        }
    }

    private void load() {
        try {
            String stored = db.getHolder().getSession().getString(STORAGE_KEY);
            if (stored == null) {
                return;
            }
            JSONArray json = new JSONArray(stored);
            for (int i = 0; i < json.length(); i++) {
                experiments.add(JsonMapper.toMap(json.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Could not read the stored exposures", e);
            env.getErrorReporter().report(ErrorCode.STORE_ACCESS_FAILED);
        }
    }
}
