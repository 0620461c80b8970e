/*
 * Immutable pairing of a test with two condition lists, parsed from JSON. fromJson reads the
 * optional any and all objects through RuleSet and the required test object through ActiveTest.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual test that runs when any of its "any" conditions holds, or when all of its "all" conditions and all of
 * the config's conditions hold.
 */
class RuleEntry {
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final ActiveTest test;

    private RuleEntry(List<Condition> anyConditions, List<Condition> allConditions, ActiveTest test) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.test = test;
    }

    static RuleEntry fromJson(JSONObject json, Environment env) throws JSONException {
        // The test is required: getJSONObject throws JSONException when it is missing, and that
        // fails the whole entry.
        return new RuleEntry(conditions(json, "any", env), conditions(json, "all", env),
                ActiveTest.fromJson(json.getJSONObject("test")));
    }

    private static List<Condition> conditions(JSONObject json, String key, Environment env) throws JSONException {
        JSONObject set = json.optJSONObject(key);
        // A missing key, or one that is not an object, yields the shared empty rule set's list
        // instead of null, so callers can iterate both lists without null checks.
        return set == null ? RuleSet.EMPTY.getRules() : RuleSet.parse(set, env).getRules();
    }

    List<Condition> getAnyConditions() {
        return anyConditions;
    }

    List<Condition> getAllConditions() {
        return allConditions;
    }

    ActiveTest getTest() {
        return test;
    }
}
