/*
 * Reads a binding's optional outer id and its required target name from JSON, keeping the target
 * for getTarget.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the views of a change to a target that is told whenever their state is applied.
 * <pre>{"id": 71, "target": "checkout_button"}</pre>
 */
class BindingRule extends BaseKey implements Binding {
    private final String target;

    private BindingRule(Long outerId, String target) {
        super(outerId);
        this.target = target;
    }

    static BindingRule fromJson(JSONObject json) throws JSONException {
        // A missing "id" gives a null outer id. A missing "target" makes getString throw
        // JSONException.
        return new BindingRule(json.has("id") ? json.getLong("id") : null, json.getString("target"));
    }

    public String getTarget() {
        return target;
    }
}
