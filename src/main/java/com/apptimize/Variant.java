/*
 * Leaf node of the experiment tree, parsed from one variant's JSON at construction: id and name
 * are required, percent defaults to 0, original defaults to false, and values and test are
 * optional. It keeps a link to its experiment, so the experiment's id, name and timestamp can be
 * read through it, and visitors reach it through visitVariant.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: its share of users, the variable values it sets and its visual test.
 */
class Variant implements Node {
    private final Experiment experiment;
    private final long id;
    private final String name;
    private final double percent;
    private final boolean original;
    private final Map<String, JSONObject> values = new HashMap<>();
    private final ActiveTest test;

    Variant(Experiment experiment, JSONObject json) throws JSONException {
        this.experiment = experiment;
        id = json.getLong("id");
        name = json.getString("name");
        // A missing percent means a zero share, which VariantPicker can never land in.
        percent = json.optDouble("percent", 0);
        original = json.optBoolean("original");
        JSONObject vars = json.optJSONObject("values");
        if (vars != null) {
            for (Iterator<String> it = vars.keys(); it.hasNext(); ) {
                String key = it.next();
                // Each entry must be a JSON object; getJSONObject throws otherwise, which fails
                // the whole variant.
                values.put(key, vars.getJSONObject(key));
            }
        }
        JSONObject testJson = json.optJSONObject("test");
        test = testJson == null ? null : ActiveTest.fromJson(testJson);
    }

    @Override
    public boolean matches(NodeVisitor visitor) {
        return visitor.visitVariant(this);
    }

    @Override
    public List<Node> children() {
        // Variants are leaves, so a walk stops here.
        return Collections.emptyList();
    }

    Long getVariantId() {
        return id;
    }

    String getVariantName() {
        return name;
    }

    Long getExperimentId() {
        return experiment.getId();
    }

    String getExperimentName() {
        return experiment.getName();
    }

    Long getTimestamp() {
        return experiment.getTimestamp();
    }

    /** @return share of the experiment's users, in percent */
    double getPercent() {
        return percent;
    }

    boolean isOriginal() {
        return original;
    }

    /** @return variable name to the unparsed value the variant sets (see {@link VariableValueParser}) */
    Map<String, JSONObject> getValues() {
        // A read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(values);
    }

    /** @return the visual test of this variant, or null */
    ActiveTest getTest() {
        return test;
    }
}
