/*
 * Returns the same JSON object it was given, so changes to that object also change this config.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Variant that wraps a piece of previously retrieved JSON config.
 */
class JsonActionConfig extends ActionConfig {
    private JSONObject json;
    JsonActionConfig(JSONObject json) {
        this.json = json;
    }
    @Override
    public JSONObject toJson() {
        return json;
    }
}
