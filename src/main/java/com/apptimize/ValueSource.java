/*
 * Base for a condition's value source: subclasses resolve a value from an experiment snapshot and
 * write themselves into JSON, and the base adds version detection and a missing-value log.
 */
package com.apptimize;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a condition takes the value it compares from.
 */
abstract class ValueSource {
    /**
     * Two or more dot-separated digit groups: "1.2" and "10.0.3" match, while "7" and "1.2-beta"
     * don't.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    final String name;

    ValueSource(String name) {
        this.name = name;
    }

    /** @return the value in the context, or null if it has none */
    abstract Object resolve(ExperimentSnapshot ctx);

    /** Writes this source into a condition's JSON. */
    abstract void writeTo(JSONObject json) throws JSONException;

    /** @return whether the value is a version number, whose text compares part by part */
    boolean isVersion(ExperimentSnapshot ctx) {
        Object value = resolve(ctx);
        // Resolves the value again on each call; only a String can count as a version.
        return value instanceof String && VERSION.matcher((String) value).matches();
    }

    void reportMissing() {
        Logger.debug(Condition.TAG, "No value for " + getClass().getSimpleName() + " " + name);
    }
}
