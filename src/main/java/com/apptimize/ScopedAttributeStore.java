/*
 * Keeps one attribute map per AttributeScope, all created up front, and persists the whole set
 * through a StoredValue as a JSON object keyed by scope name. setAttributes and clearScope change
 * a scope and save only when something actually changed. Readers get copies, either of one scope
 * or merged across the scopes an AttributeKey names. The convenience getters are not synchronized
 * themselves but delegate to synchronized methods.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User attributes kept by scope and persisted across launches.
 */
class ScopedAttributeStore {
    private static final String TAG = ScopedAttributeStore.class.getSimpleName();
    static final String STORAGE_KEY = "scoped_attributes";

    private final StoredValue stored;
    /**
     * EnumMap iterates in the enum's declaration order, which fixes both the merge order and the
     * save order.
     */
    private final Map<AttributeScope, Map<String, Object>> scopes =
            new EnumMap<AttributeScope, Map<String, Object>>(AttributeScope.class);

    ScopedAttributeStore(HandleProvider db, Environment env) {
        stored = new StoredValue(db, env, STORAGE_KEY);
        // Every scope gets a map before load runs, so read and the scopes.get calls below never
        // see null for a known scope.
        for (AttributeScope scope : AttributeScope.values()) {
            scopes.put(scope, new HashMap<String, Object>());
        }
        stored.load(new StoredValue.Reader() {
            @Override
            public void read(String text) throws JSONException {
                ScopedAttributeStore.this.read(text);
            }
        });
    }

    /**
     * Merges the update into the scope; a null value removes the name.
     *
     * @return whether the scope changed
     */
    synchronized boolean setAttributes(AttributeScope scope, Map<String, Object> update) {
        // A null scope, or a null or empty update, returns false and does not save.
        if (scope == null || update == null || update.isEmpty()) {
            return false;
        }
        Map<String, Object> target = scopes.get(scope);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            // Null names are skipped without affecting the result.
            if (name == null) {
                continue;
            }
            if (value == null) {
                // Removing a name that is not present is not a change.
                if (target.containsKey(name)) {
                    target.remove(name);
                    changed = true;
                }
            } else if (!value.equals(target.get(name))) {
                target.put(name, value);
                changed = true;
            }
        }
        if (changed) {
            // Saves once per call, however many names changed.
            save();
        }
        return changed;
    }

    synchronized void clearScope(AttributeScope scope) {
        Map<String, Object> target = scopes.get(scope);
        // Clearing a scope that is already empty does not save.
        if (target != null && !target.isEmpty()) {
            target.clear();
            save();
        }
    }

    Map<String, Object> getCustomAttributes() {
        return getAttributesForScope(AttributeScope.USER);
    }

    Map<String, Object> getDefaultAttributes() {
        return getAttributesForScope(AttributeScope.DEFAULT);
    }

    Map<String, Object> getAllAttributes() {
        return getAttributesForKey(AttributeScope.current());
    }

    synchronized Map<String, Object> getAttributesForKey(AttributeKey key) {
        Map<String, Object> merged = new HashMap<String, Object>();
        // putAll in declaration order lets a scope declared later in AttributeScope override an
        // earlier one for the same name.
        for (AttributeScope scope : AttributeScope.values()) {
            if (key.getScopes().contains(scope)) {
                merged.putAll(scopes.get(scope));
            }
        }
        // merged is a fresh map, so the result is a snapshot that later updates do not change.
        return Collections.unmodifiableMap(merged);
    }

    synchronized Map<String, Object> getAttributesForScope(AttributeScope scope) {
        Map<String, Object> values = scope == null ? null : scopes.get(scope);
        // A null or unknown scope gives an empty map; otherwise a copy is returned, so callers
        // never see later changes.
        return values == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    private void read(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            try {
                // valueOf throws IllegalArgumentException for an unknown scope name, which drops
                // only that scope; a JSONException from getJSONObject still ends the whole read.
                scopes.get(AttributeScope.valueOf(name)).putAll(JsonMapper.toMap(json.getJSONObject(name)));
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "Dropping attributes of unknown scope " + name);
            }
        }
    }

    private void save() {
        stored.save(new Callable<String>() {
            @Override
            public String call() throws JSONException {
                JSONObject json = new JSONObject();
                // Every scope is written, empty ones included, under its enum name, which is what
                // read passes to valueOf.
                for (Map.Entry<AttributeScope, Map<String, Object>> entry : scopes.entrySet()) {
                    json.put(entry.getKey().name(), new JSONObject(entry.getValue()));
                }
                return json.toString();
            }
        });
    }
}
