/*
 * Keeps the view state and the binding list of each key in one map of entries. The put methods
 * create entries lazily, and the getters never create them. Every method locks the instance, and
 * keys and states return copies taken under that lock, so callers can iterate while others change
 * the map.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The view state and the bindings of each tracked key. With weak keys an entry goes once its key is collected;
 * otherwise it stays until {@link #remove}.
 */
class ReferenceMap<T> {
    private static final class Entry {
        ViewState state;
        List<AttributeMap> bindings;
    }

    private final Map<T, Entry> entries;

    ReferenceMap(boolean weakKeys) {
        // The non-weak map is a LinkedHashMap, so keys and states come out in insertion order; the
        // weak map gives no order.
        entries = weakKeys ? new WeakHashMap<T, Entry>() : new LinkedHashMap<T, Entry>();
    }

    private Entry entry(T key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    synchronized ViewState getState(T key) {
        Entry entry = entries.get(key);
        return entry == null ? null : entry.state;
    }

    synchronized void putState(T key, ViewState state) {
        entry(key).state = state;
    }

    synchronized List<AttributeMap> getBindings(T key) {
        Entry entry = entries.get(key);
        return entry == null ? null : entry.bindings;
    }

    synchronized void putBindings(T key, List<AttributeMap> bindings) {
        entry(key).bindings = bindings;
    }

    synchronized void remove(T key) {
        entries.remove(key);
    }

    synchronized Iterable<T> keys() {
        return new ArrayList<T>(entries.keySet());
    }

    synchronized Collection<ViewState> states() {
        List<ViewState> states = new ArrayList<ViewState>();
        // Entries that hold only bindings are skipped, so the result contains no nulls.
        for (Entry entry : entries.values()) {
            if (entry.state != null) {
                states.add(entry.state);
            }
        }
        return states;
    }
}
