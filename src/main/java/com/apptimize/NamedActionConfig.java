/*
 * Action config whose JSON carries a constant entry and the name to run, both under keys taken
 * from ActionConfig.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action config that names what to run.
 */
class NamedActionConfig extends ActionConfig {
    private final String name;

    NamedActionConfig(String name) {
        this.name = name;
    }

    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject().put(KEYS[3], KEYS[0]).put(KEYS[2], name);
        } catch (JSONException e) {
            // JSONException is a checked exception; rethrowing it unchecked means toJson needs no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }
}
