/*
 * Immutable view-property rule parsed from JSON. ResultChain.resolve hands each resolved Rule to
 * the state request, and getCategory maps its type name to a RuleCategory.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a view property to a value of a given type.
 * <pre>{"id": 71, "property": "text", "type": "string", "value": "Buy"}</pre>
 */
class Rule extends TypedValueEntry {
    private final String property;
    private final String type;
    private final Object value;

    private Rule(Long outerId, String property, String type, Object value) {
        super(outerId);
        this.property = property;
        this.type = type;
        this.value = value;
    }

    static Rule fromJson(JSONObject json) throws JSONException {
        // id is optional and becomes a null outer id; property, type and value are required, and
        // getString or get throw JSONException when one is missing.
        return new Rule(json.has("id") ? json.getLong("id") : null, json.getString("property"),
                json.getString("type"), json.get("value"));
    }

    String getProperty() {
        return property;
    }

    /** @return name of the value's type */
    String getName() {
        return type;
    }

    /** @return the value in JSON form */
    Object getValue() {
        return value;
    }

    RuleCategory<?> getCategory() {
        // Looked up anew on each call from the stored type name.
        return RuleCategory.forType(type);
    }
}
