/*
 * Action config whose JSON is a single fixed key-value entry.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action config with nothing to run.
 */
class EmptyActionConfig extends ActionConfig {
    @Override
    public JSONObject toJson() {
        try {
            // One entry, KEYS[3] mapped to KEYS[1]; the checked JSONException is wrapped so toJson
            // needs no throws clause.
            return new JSONObject().put(KEYS[3], KEYS[1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
