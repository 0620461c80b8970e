/*
 * Parses visual tests from JSON and feeds their changes into a ResultChain. Each change becomes
 * one entry in two index-aligned lists, its view path and its config entries; the raw JSON is kept
 * so toJsonArray can write the tests back. parseList builds the tests, getKeys flattens every
 * change's entries into one list, and applyAll processes all changes of all tests as one round
 * before asking the chain to update.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual test: changes, each made of the path to the views it applies to and the entries parsed from its change
 * config by {@link ConfigParser}.
 * <pre>{"id": 71, "changes": [{"path": [{view attributes}, ...], "config": {...}}]}</pre>
 */
class ActiveTest {
    private final JSONObject json;
    private final Long id;
    /**
     * paths and keys always grow together in the constructor, so index i of each belongs to change
     * i; applyAll relies on that pairing.
     */
    private final List<List<AttributeMap>> paths = new ArrayList<>();
    private final List<List<BaseKey>> keys = new ArrayList<>();

    private ActiveTest(JSONObject json) throws JSONException {
        this.json = json;
        id = json.has("id") ? json.getLong("id") : null;
        JSONArray changes = json.optJSONArray("changes");
        // optJSONArray yields null when "changes" is missing or not an array, leaving both lists
        // empty; a change without "path" or "config" throws instead.
        for (int i = 0; changes != null && i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            paths.add(AttributeMap.fromJsonArray(change.getJSONArray("path")));
            keys.add(ConfigParser.parse(change.getJSONObject("config")));
        }
    }

    static ActiveTest fromJson(JSONObject json) throws JSONException {
        return new ActiveTest(json);
    }

    static List<ActiveTest> parseList(JSONArray array) throws JSONException {
        List<ActiveTest> tests = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            tests.add(fromJson(array.getJSONObject(i)));
        }
        return tests;
    }

    static JSONArray toJsonArray(List<ActiveTest> tests) {
        JSONArray array = new JSONArray();
        for (ActiveTest test : tests) {
            // The stored object goes out as it came in, so fields the parser ignores are kept in
            // the output too.
            array.put(test.json);
        }
        return array;
    }

    /** @return the entries of every change of the tests */
    static List<BaseKey> getKeys(List<ActiveTest> tests) {
        List<BaseKey> result = new ArrayList<>();
        for (ActiveTest test : tests) {
            for (List<BaseKey> entries : test.keys) {
                result.addAll(entries);
            }
        }
        return result;
    }

    /**
     * Puts the changes of the tests into the view-state tree as a new round, and drops what earlier rounds put
     * there that this round no longer has.
     */
    static void applyAll(List<ActiveTest> tests, ResultChain chain) {
        // The round is one past the chain's current id, e.g. a current id of 4 gives round 5, so
        // what this call processes is told apart from what earlier rounds left.
        int round = chain.getCurrentId() + 1;
        for (ActiveTest test : tests) {
            for (int i = 0; i < test.paths.size(); i++) {
                // A change with an empty path is not processed here, although its entries still
                // show up in getKeys.
                if (!test.paths.get(i).isEmpty()) {
                    chain.process(test.paths.get(i), test.keys.get(i), 0, round);
                }
            }
        }
        // Runs even when no change was processed, so an empty list of tests closes a round that
        // holds nothing from the earlier ones.
        chain.tryUpdate(round);
    }

    /** @return id of the variant this test belongs to, or null */
    Long getId() {
        return id;
    }
}
