package com.apptimize;

import org.json.JSONObject;

/**
 * Variant that wraps a piece of previously retrieved JSON config.
 */
class JsonVariant extends ActionConfig {
    private JSONObject json;
    JsonVariant(JSONObject json) {
        this.json = json;
    }
    @Override
    public JSONObject toJson() {
        return json;
    }
}
