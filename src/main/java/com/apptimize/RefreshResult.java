/*
 * Immutable snapshot of collected results. ResultsCollector.getPayload builds one from its open
 * entries and closed items, and onUploaded later uses its item list and timestamp to drop what was
 * sent and to advance the upload time.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result data kept between uploads: an entry per variant the user is in, closed items waiting for upload (among
 * them the entries of variants the user left), and when it was taken (-1 when not from storage).
 */
class RefreshResult {
    private final Map<Long, EntryValue> entries;
    private final List<Object> items;
    private final long timestamp;

    RefreshResult(Map<Long, EntryValue> entries, List<?> items, long timestamp) {
        // Copying before wrapping keeps later changes to the caller's map or list, such as
        // ResultsCollector's own collections, from showing through this snapshot.
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
        this.items = Collections.unmodifiableList(new ArrayList<Object>(items));
        this.timestamp = timestamp;
    }

    Map<Long, EntryValue> getEntries() {
        return entries;
    }

    List<Object> getItems() {
        return items;
    }

    /** Same as {@link #getEntries()}. */
    Map<Long, EntryValue> getValues() {
        return entries;
    }

    /** Same as {@link #getItems()}. */
    List<Object> getMetrics() {
        return items;
    }

    long getTimestamp() {
        return timestamp;
    }
}
