/*
 * Value source that holds a condition as JSON text, parses it on first use and yields its result.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of another condition, given as JSON text: true, false, or null when it cannot be told.
 */
class NestedConditionSource extends ValueSource {
    private final Environment env;
    private Condition condition;

    NestedConditionSource(String conditionJson, Environment env) {
        super(conditionJson);
        this.env = env;
    }

    @Override
    Object resolve(ExperimentSnapshot ctx) {
        try {
            // The condition is parsed once and kept. If parsing fails the field stays null, so the
            // next resolve tries again.
            if (condition == null) {
                condition = Condition.fromJson(new JSONObject(name), env);
            }
            return condition.evaluate(ctx);
        } catch (Exception e) {
            Logger.warn(Condition.TAG, "Nested condition cannot be read: " + name, e);
            return null;
        }
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put("nested", name);
    }
}
