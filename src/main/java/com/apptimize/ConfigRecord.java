/*
 * Parses a metadata object once, in the constructor, into lists of experiments, rules, visual
 * tests and upload addresses, plus an index of variants by id. The original JSON is kept for
 * toJson. It is also the root node of the config tree: accept hands it to a visitor, and the
 * visitor's walk reaches the experiments through children. getVariants is built from such a walk,
 * while getVariant uses the index filled during parsing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed metadata: experiments with their variants and targeting, visual rules, tag data and upload targets.
 * <pre>
 * {"version": 3, "experiments": [{"id": 7, "name": "...", "timestamp": ms, "variants": [
 *     {"id": 71, "name": "...", "percent": 50, "original": true,
 *      "values": {"var": {"type": "string", "value": "a"}}, "test": {visual test}}]}],
 *  "rules": [{"any": {...}, "all": {...}, "test": {visual test}}], "tags": {...}, "userData": ["url"]}
 * </pre>
 * Condition lists (of the config, each experiment and each rule's "any"/"all" object) are read by {@link RuleSet}.
 */
class ConfigRecord implements ConfigPayload, Node {
    private final JSONObject json;
    private final int version;
    private final List<Condition> conditions;
    private final List<Experiment> experiments = new ArrayList<>();
    private final List<RuleEntry> rules = new ArrayList<>();
    private final Map<Long, Variant> variants = new HashMap<>();
    private final List<ActiveTest> activeTests = new ArrayList<>();
    private final List<String> userData = new ArrayList<>();
    private final JSONObject tagData;

    private ConfigRecord(JSONObject json, Environment env) throws JSONException {
        this.json = json;
        // The version is required: if it is missing or not a number, a JSONException is thrown and
        // no record is made.
        version = json.getInt("version");
        conditions = RuleSet.parse(json, env).getRules();
        JSONArray list = json.optJSONArray("experiments");
        // A missing experiments, rules or userData array counts as empty; the null check in each
        // loop covers that.
        for (int i = 0; list != null && i < list.length(); i++) {
            Experiment experiment = Experiment.fromJson(list.getJSONObject(i), env);
            experiments.add(experiment);
            for (Variant variant : experiment.getVariants()) {
                // Keyed by variant id, so a later variant with the same id replaces the earlier
                // one in this map.
                variants.put(variant.getVariantId(), variant);
                // Only variants that have a visual test add to activeTests, while every rule's
                // test is added below.
                if (variant.getTest() != null) {
                    activeTests.add(variant.getTest());
                }
            }
        }
        list = json.optJSONArray("rules");
        for (int i = 0; list != null && i < list.length(); i++) {
            RuleEntry rule = RuleEntry.fromJson(list.getJSONObject(i), env);
            rules.add(rule);
            activeTests.add(rule.getTest());
        }
        list = json.optJSONArray("userData");
        for (int i = 0; list != null && i < list.length(); i++) {
            userData.add(list.getString(i));
        }
        // Null when "tags" is absent or is not an object.
        tagData = json.optJSONObject("tags");
    }

    static ConfigRecord parse(Object json, Environment env) throws JSONException {
        // Null and non-object values, such as a JSON array, are rejected with a JSONException that
        // names the value.
        if (!(json instanceof JSONObject)) {
            throw new JSONException("Metadata is not a JSON object: " + json);
        }
        return new ConfigRecord((JSONObject) json, env);
    }

    JSONObject toJson() throws JSONException {
        // Reparsed from text, so the caller gets a separate deep copy and changes to it leave the
        // record's JSON untouched.
        return new JSONObject(json.toString());
    }

    /** Walks this config with the visitor. */
    void accept(NodeVisitor visitor) {
        matches(visitor);
    }

    @Override
    public boolean matches(NodeVisitor visitor) {
        return visitor.visitConfig(this);
    }

    @Override
    public List<Node> children() {
        // A new list on each call; the experiments are the config's only children.
        return new ArrayList<Node>(experiments);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List<ActiveTest> getActiveTests() {
        return Collections.unmodifiableList(activeTests);
    }

    @Override
    public List<String> getUserData() {
        return Collections.unmodifiableList(userData);
    }

    /** @return the conditions every rule's "all" conditions are combined with */
    List<Condition> getConditions() {
        return conditions;
    }

    List<RuleEntry> getRules() {
        return Collections.unmodifiableList(rules);
    }

    /** @return the tag definitions, or null */
    JSONObject getTagData() {
        return tagData;
    }

    List<Assignment> getAssignments() {
        // A fresh copy on each call, so callers may change it.
        return new ArrayList<Assignment>(experiments);
    }

    Variant getVariant(long variantId) {
        // Null for an id that no parsed experiment has.
        return variants.get(variantId);
    }

    Iterable<Variant> getVariants() {
        List<Variant> result = new ArrayList<>();
        // The list is filled by walking the tree, so its order follows the walk, unlike the
        // unordered index that getVariant uses.
        accept(new TopDownVisitor(new VariantListCollector(this, result)));
        return result;
    }
}
