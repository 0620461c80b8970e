/*
 * Accumulates per-variant impressions and metric totals for one user, persisting every change
 * through a StoredValue under the results key. Recording methods change the open entries and call
 * touch, which advances the change time and saves. getPayload takes a snapshot for upload, after
 * which onUploaded removes the uploaded closed items and advances the upload time, and restore
 * merges the outcome of an evaluation into the held state. All non-private methods synchronize on
 * the instance; after shutdown the recording calls do nothing, while restore and onUploaded still
 * apply.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers the user's results between uploads: an entry per variant the user is in (impressions and metric totals
 * recorded while in it) and the closed entries that wait for upload. Persisted across launches.
 */
class ResultsCollector {
    static final String STORAGE_KEY = "results";

    private final StoredValue stored;
    /**
     * Open entries keyed by variant id; created by the first impression of a variant.
     */
    private Map<Long, EntryValue> entries = new HashMap<Long, EntryValue>();
    /**
     * Closed items waiting for upload; only EntryValue items survive a save.
     */
    private List<Object> items = new ArrayList<Object>();
    /**
     * Time of the last change, strictly increasing; becomes the payload's timestamp.
     */
    private long changed;
    private long uploaded;
    /**
     * Set once by shutdown and never cleared.
     */
    private boolean closed;

    ResultsCollector(HandleProvider db, Environment env) {
        stored = new StoredValue(db, env, STORAGE_KEY);
        // Field initializers have already run at this point, so read fills the empty map and list
        // created above.
        stored.load(new StoredValue.Reader() {
            @Override
            public void read(String text) throws JSONException {
                ResultsCollector.this.read(text);
            }
        });
    }

    /** @return the results now held, stamped with the time of their last change */
    synchronized RefreshResult getPayload() {
        // RefreshResult copies both collections, so later recording does not alter a payload
        // already taken.
        return new RefreshResult(entries, items, changed);
    }

    /** @return when results were last uploaded */
    synchronized long getTimestamp() {
        return uploaded;
    }

    synchronized void recordImpression(long variantId) {
        if (closed) return;
        EntryValue entry = entries.get(variantId);
        // The first impression of a variant opens its entry; later metrics are recorded in it too.
        if (entry == null) {
            entry = new EntryValue(variantId);
            entries.put(variantId, entry);
        }
        entry.recordImpression();
        touch();
    }

    /** Adds the value to the metric's total in every variant the user is in. */
    synchronized void recordValue(String name, double value) {
        // With no open entry a metric has no variant to count toward, so it is dropped and nothing
        // is saved.
        if (closed || entries.isEmpty()) return;
        for (EntryValue entry : entries.values()) {
            entry.add(name, value);
        }
        touch();
    }

    /** Sets the metric's total to the value in every variant the user is in. */
    synchronized void recordMetric(String name, double value) {
        if (closed || entries.isEmpty()) return;
        for (EntryValue entry : entries.values()) {
            Double total = entry.getTotals().get(name);
            // Turns an absolute value into a delta: a total of 5 and a value of 8 adds 3, leaving
            // 8; with no total yet the whole 8 is added.
            entry.add(name, total == null ? value : value - total);
        }
        touch();
    }

    /**
     * Takes over the entries and closed items of an evaluation. Entries created since are kept; an entry that
     * is among the closed items is no longer an open one.
     */
    synchronized void restore(Map<Long, EntryValue> values, List<Object> metrics) {
        // Union that keeps order: the evaluation's closed items first, then the held ones it
        // lacks, compared with equals.
        List<Object> closedItems = new ArrayList<Object>(metrics);
        for (Object item : items) {
            if (!closedItems.contains(item)) {
                closedItems.add(item);
            }
        }
        // For a variant present in both, the evaluation's entry wins; entries opened since the
        // evaluation are kept.
        Map<Long, EntryValue> open = new HashMap<Long, EntryValue>(values);
        for (Map.Entry<Long, EntryValue> entry : entries.entrySet()) {
            if (!open.containsKey(entry.getKey())) {
                open.put(entry.getKey(), entry.getValue());
            }
        }
        // Removing through values() drops every map entry whose value equals a closed item, so a
        // left variant stops collecting.
        open.values().removeAll(closedItems);
        entries = open;
        items = closedItems;
        save();
    }

    /** The payload was uploaded: its closed items are done; open entries keep counting. */
    synchronized void onUploaded(RefreshResult payload) {
        // Removes by equals only what the payload carried; items closed after the payload was
        // taken stay queued.
        items.removeAll(payload.getMetrics());
        // Max keeps an older payload from moving the upload time back.
        uploaded = Math.max(uploaded, payload.getTimestamp());
        save();
    }

    synchronized void shutdown() {
        closed = true;
    }

    private void touch() {
        // Strictly increasing even if the clock stalls or goes back: with changed at 1000 and a
        // clock at 1000, it becomes 1001.
        changed = Math.max(System.currentTimeMillis(), changed + 1);
        save();
    }

    private void save() {
        // Serialization is handed to StoredValue as a callable rather than done here.
        stored.save(new Callable<String>() {
            @Override
            public String call() throws JSONException {
                return toJson();
            }
        });
    }

    private String toJson() throws JSONException {
        JSONArray open = new JSONArray();
        for (EntryValue entry : entries.values()) {
            open.put(entry.toJson());
        }
        JSONArray done = new JSONArray();
        for (Object item : items) {
            // Non-EntryValue items are not written, so they are lost after a reload.
            if (item instanceof EntryValue) {
                done.put(((EntryValue) item).toJson());
            }
        }
        return new JSONObject().put("entries", open).put("items", done)
                .put("changed", changed).put("uploaded", uploaded).toString();
    }

    private void read(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // A missing array or number makes getJSONArray or getLong throw JSONException, which goes
        // to the StoredValue reader.
        JSONArray open = json.getJSONArray("entries");
        for (int i = 0; i < open.length(); i++) {
            EntryValue entry = EntryValue.fromJson(open.getJSONObject(i));
            // Keyed by the stored variant id; if an id appears twice, the later entry replaces the
            // earlier one.
            entries.put(entry.getVariantId(), entry);
        }
        JSONArray done = json.getJSONArray("items");
        for (int i = 0; i < done.length(); i++) {
            items.add(EntryValue.fromJson(done.getJSONObject(i)));
        }
        changed = json.getLong("changed");
        uploaded = json.getLong("uploaded");
    }
}
