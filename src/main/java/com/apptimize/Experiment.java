/*
 * Parsed from one JSON object by fromJson. It reads the id, the name, an optional timestamp and
 * the conditions through RuleSet, then builds one Variant per entry of "variants", each given this
 * experiment. As a Node it hands matching to the visitor's visitExperiment and offers its variants
 * as children. getOriginal searches those same variants for the one marked original.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One test of the config: its targeting conditions (all must hold) and the variants users are split into.
 */
class Experiment implements Node, Assignment {
    private final long id;
    private final String name;
    private final Long timestamp;
    private final List<Condition> conditions;
    private final List<Variant> variants = new ArrayList<>();

    private Experiment(JSONObject json, Environment env) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        // An absent "timestamp" key leaves the field null, not zero.
        timestamp = json.has("timestamp") ? json.getLong("timestamp") : null;
        conditions = RuleSet.parse(json, env).getRules();
        JSONArray list = json.getJSONArray("variants");
        // Variants keep the JSON array's order, which is also the order getOriginal searches.
        for (int i = 0; i < list.length(); i++) {
            variants.add(new Variant(this, list.getJSONObject(i)));
        }
    }

    static Experiment fromJson(JSONObject json, Environment env) throws JSONException {
        return new Experiment(json, env);
    }

    @Override
    public boolean matches(NodeVisitor visitor) {
        return visitor.visitExperiment(this);
    }

    @Override
    public List<Node> children() {
        // Returns a new list on each call, so changes to it do not alter the variants.
        return new ArrayList<Node>(variants);
    }

    @Override
    public Long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /** @return when the test started, or null */
    Long getTimestamp() {
        return timestamp;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    List<Variant> getVariants() {
        // A read-only view; it cannot be used to add or remove variants.
        return Collections.unmodifiableList(variants);
    }

    /** @return the variant marked as the original (control), or null */
    Variant getOriginal() {
        // The first variant marked original, in array order, is returned.
        for (Variant variant : variants) {
            if (variant.isOriginal()) {
                return variant;
            }
        }
        return null;
    }
}
