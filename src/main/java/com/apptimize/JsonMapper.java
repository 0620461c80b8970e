/*
 * Converts recursively between org.json values and HashMaps and ArrayLists, with JSONObject.NULL
 * on one side standing for Java null on the other. The convert overloads handle the containers and
 * call toJava or toJson on each element, so nesting of any depth is covered. readMap checks one
 * flat object against a single value type, and matches compares two values structurally after
 * bringing both to Java form.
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
 * Converts between org.json values and plain Java maps and lists.
 */
final class JsonMapper {
    private JsonMapper() {
    }

    static Map<Object, Object> convert(JSONObject json) {
        Map<Object, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.opt(key)));
        }
        return map;
    }

    static List<Object> convert(JSONArray json) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(toJava(json.opt(i)));
        }
        return list;
    }

    static JSONObject convert(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // String.valueOf turns any key into a string, so key 1 becomes "1" and a null key
            // becomes "null".
            json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        }
        return json;
    }

    static JSONArray convert(List<?> list) throws JSONException {
        JSONArray json = new JSONArray();
        for (Object item : list) {
            json.put(toJson(item));
        }
        return json;
    }

    /** @return the plain Java form of a JSON value: maps, lists, numbers, strings, booleans, or null */
    static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return convert((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return convert((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            return convert((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return convert((List<?>) value);
        }
        // Java null becomes JSONObject.NULL because putting a null value would drop the key
        // instead of storing null.
        return value == null ? JSONObject.NULL : value;
    }

    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<Object, Object> entry : convert(json).entrySet()) {
            // The cast holds because JSON object keys are always strings.
            map.put((String) entry.getKey(), entry.getValue());
        }
        return map;
    }

    static Object unwrap(Object value) {
        return toJava(value);
    }

    /** Reads the object under {@code key} as a map whose values must all be of {@code type}. */
    static <T> Map<String, T> readMap(String key, JSONObject json, Class<T> type) throws JSONException {
        // Throws JSONException if the key is missing or not an object. Nested values are checked
        // as they are and not converted.
        JSONObject object = json.getJSONObject(key);
        Map<String, T> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Object value = object.get(name);
            // For Long, any number is narrowed first: 5 becomes 5L and 2.7 becomes 2.
            if (type == Long.class && value instanceof Number) {
                value = ((Number) value).longValue();
            }
            // A JSON null or a value of another type fails the whole read.
            if (!type.isInstance(value)) {
                throw new JSONException("Unexpected value for " + name + ": " + value);
            }
            map.put(name, type.cast(value));
        }
        return map;
    }

    /** @return whether two values, in JSON or Java form, are equal; numbers compare by value */
    static boolean matches(Object a, Object b) throws JSONException {
        a = toJava(a);
        b = toJava(b);
        if (a instanceof Number && b instanceof Number) {
            // Comparing as doubles makes 1 and 1.0 equal.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> left = (Map<?, ?>) a;
            Map<?, ?> right = (Map<?, ?>) b;
            // Maps match only if they have the same key set and the values match for every key.
            if (!left.keySet().equals(right.keySet())) {
                return false;
            }
            for (Object key : left.keySet()) {
                if (!matches(left.get(key), right.get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> left = (List<?>) a;
            List<?> right = (List<?>) b;
            // Lists match in order, element by element.
            if (left.size() != right.size()) {
                return false;
            }
            for (int i = 0; i < left.size(); i++) {
                if (!matches(left.get(i), right.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Anything else, such as "1" against 1 or a map against a list, falls to equals. Two nulls
        // match, including JSON null against Java null.
        return a == null ? b == null : a.equals(b);
    }
}
