/*
 * Static getters that read an ApptimizeVar's package-visible fields for the rest of the SDK.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The SDK's view of an {@link ApptimizeVar}'s internals.
 */
final class VariableAccessor {
    private VariableAccessor() {
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    /** @return the name the variable's test value is kept under in the engine */
    static String getKey(ApptimizeVar<?> variable) {
        // Same field as getName: test values are keyed by the variable's name.
        return variable.name;
    }

    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    /** @return the default value in JSON form */
    static Object getValue(ApptimizeVar<?> variable) {
        // JSONObject.wrap turns collections and maps into JSONArray and JSONObject, and returns
        // null for values it can't wrap.
        return JSONObject.wrap(variable.defaultValue);
    }

    /** @return the type a test value must have for this variable */
    static Object getExpectedRaw(ApptimizeVar<?> variable) {
        return variable.type;
    }

    /** @return the element type a list or map value must have, null for scalar variables */
    static String getExpectedString(ApptimizeVar<?> variable) {
        return variable.elementType;
    }
}
