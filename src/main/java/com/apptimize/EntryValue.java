/*
 * Per-variant counters, changed concurrently under the object's lock and saved as {variantId,
 * impressions, totals}. fromJson rebuilds one from that form.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results gathered for one variant the user is in: how often it was seen, and the totals of the metrics
 * recorded while in it.
 */
class EntryValue {
    private final long variantId;
    private long impressions;
    /**
     * Metric name to the running sum of its values.
     */
    private final Map<String, Double> totals = new HashMap<>();

    EntryValue(long variantId) {
        this.variantId = variantId;
    }

    long getVariantId() {
        return variantId;
    }

    synchronized void recordImpression() {
        impressions++;
    }

    synchronized void add(String metric, double value) {
        Double total = totals.get(metric);
        // The first value starts the total: add("x", 2) then add("x", 3) leaves 5.
        totals.put(metric, total == null ? value : total + value);
    }

    synchronized Map<String, Double> getTotals() {
        // A copy made under the lock, so readers never see later additions and cannot change the
        // counters.
        return Collections.unmodifiableMap(new HashMap<>(totals));
    }

    synchronized JSONObject toJson() throws JSONException {
        return new JSONObject().put("variantId", variantId).put("impressions", impressions)
                .put("totals", new JSONObject(totals));
    }

    static EntryValue fromJson(JSONObject json) throws JSONException {
        // All three keys are required; a missing one throws JSONException.
        EntryValue entry = new EntryValue(json.getLong("variantId"));
        entry.impressions = json.getLong("impressions");
        JSONObject totals = json.getJSONObject("totals");
        for (Iterator<String> it = totals.keys(); it.hasNext(); ) {
            String metric = it.next();
            entry.totals.put(metric, totals.getDouble(metric));
        }
        return entry;
    }
}
