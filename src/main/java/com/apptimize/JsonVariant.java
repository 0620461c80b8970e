package com.apptimize;

import org.json.JSONObject;

/**
 * Variant that wraps a piece of previously retrieved JSON config.
 */
class JsonVariant extends ActionConfig {
    private JSONObject json;
    private JsonVariant(JSONObject json) {
        this.json = json;
    }
    @Override
    public JSONObject toJson() {
        return json;
    }

    JsonVariant(JSONObject json, aI access) {
        this(json);
    }
}
