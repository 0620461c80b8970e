/*
 * Turns a variable value's JSON into an ExperimentValue. The type and the optional elementType
 * decide how "value" is read: lists and maps are converted element by element using the element
 * type, and scalars are type-checked and narrowed to int, double, String or Boolean. Code blocks
 * skip value checking and become a CodeBlockValue that carries the optional test field. Any
 * mismatch or unknown type surfaces as a JSONException.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a variable value, checking it against its type and giving it the Java type the app's variable has.
 * <pre>{"type": "list", "elementType": "integer", "value": [1, 2], "default": false}</pre>
 * Type {@code codeblock} gives an {@link CodeBlockValue} whose value is the method name.
 */
final class VariableValueParser {
    private VariableValueParser() {
    }

    static ExperimentValue parse(JSONObject json, Environment env) throws JSONException {
        String type = json.getString("type");
        // An absent or JSON-null elementType becomes null; a list or map element then reaches
        // scalar with a null type and fails as an unknown type.
        String elementType = json.isNull("elementType") ? null : json.getString("elementType");
        // optBoolean gives false when "default" is missing.
        boolean isDefault = json.optBoolean("default");
        if (CodeBlockValue.CODE_BLOCK.equals(type)) {
            return new CodeBlockValue(json.getString("value"), json.isNull("test") ? null
                    : json.getString("test"), isDefault, type, elementType);
        }
        Object raw = json.get("value");
        Object value;
        if (ApptimizeVar.LIST.equals(type)) {
            JSONArray array = (JSONArray) check(raw, JSONArray.class, type);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(scalar(array.get(i), elementType));
            }
            value = list;
        } else if (ApptimizeVar.MAP.equals(type)) {
            JSONObject object = (JSONObject) check(raw, JSONObject.class, type);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, scalar(object.get(key), elementType));
            }
            value = map;
        } else {
            value = scalar(raw, type);
        }
        return new ExperimentValue(type, elementType, value, isDefault);
    }

    private static Object scalar(Object raw, String type) throws JSONException {
        if (ApptimizeVar.STRING.equals(type)) {
            return check(raw, String.class, type);
        }
        if (ApptimizeVar.INTEGER.equals(type)) {
            // Any JSON number is accepted and truncated, so 2.9 becomes 2; a quoted "2" fails the
            // Number check.
            return ((Number) check(raw, Number.class, type)).intValue();
        }
        if (ApptimizeVar.DOUBLE.equals(type)) {
            return ((Number) check(raw, Number.class, type)).doubleValue();
        }
        if (ApptimizeVar.BOOLEAN.equals(type)) {
            return check(raw, Boolean.class, type);
        }
        throw new JSONException("Unknown variable type " + type);
    }

    private static Object check(Object raw, Class<?> expected, String type) throws JSONException {
        // isInstance is false for null and for JSONObject.NULL, so a JSON null value is a type
        // error, not a null result.
        if (!expected.isInstance(raw)) {
            throw new JSONException("Value " + raw + " is not of type " + type);
        }
        return raw;
    }
}
