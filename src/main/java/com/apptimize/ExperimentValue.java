/*
 * Holds one immutable variable value from a config with its type, optional element type and
 * default flag, and writes it out as a JSON object keyed type, elementType, value and default.
 * Every field is final, so asDefault returns a flagged copy and leaves the receiver unchanged.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value a config gives a variable: its type (see {@link ApptimizeVar}), element type, Java value, and whether
 * it is the original's (default) value, which the app's own default stands for.
 */
class ExperimentValue implements ElementTypedValue {
    private final String type;
    private final String elementType;
    private final Object value;
    private final boolean isDefault;

    ExperimentValue(String type, String elementType, Object value, boolean isDefault) {
        this.type = type;
        this.elementType = elementType;
        this.value = value;
        this.isDefault = isDefault;
    }

    /** @return the value's type name */
    String getRawValue() {
        return type;
    }

    @Override
    public String getStringValue() {
        // Returns the element type given to the constructor, which may be null.
        return elementType;
    }

    Object getValue() {
        return value;
    }

    boolean isDefault() {
        return isDefault;
    }

    /** @return the same value, marked as the default */
    ExperimentValue asDefault() {
        return new ExperimentValue(type, elementType, value, true);
    }

    /** @return the form {@link VariableValueParser#parse} reads */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        // putOpt leaves the key out when the element type is null, so a reader finds it absent.
        json.putOpt("elementType", elementType);
        // wrap turns maps, collections and arrays into their JSON forms so that nested values
        // serialize.
        json.put("value", JSONObject.wrap(value));
        json.put("default", isDefault);
        return json;
    }
}
