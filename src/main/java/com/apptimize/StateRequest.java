/*
 * Works as the value lookup for a view's attributes and as the place where rules change the view's
 * properties. Both look up the property by name through the reader. apply keeps each property's
 * value before its first change in the shared overrides map, then hands the new value to the
 * reader.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * What resolving a view's state needs from the view: the values of attributes that its description lacks (read
 * from its properties), and the place to apply property rules. Before a rule first changes a property, the
 * property's own value is kept in the overrides so that it can be restored. Without a view (an activity or object
 * level) nothing is read or applied.
 */
class StateRequest implements ValueLookup {
    private final PropertyReader reader;
    private final View view;
    private final Map<Property<?, ?, ?>, Object> overrides;

    StateRequest(PropertyReader reader, View view, Map<Property<?, ?, ?>, Object> overrides) {
        this.reader = reader;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object get(String key) {
        // A missing view, a property the view does not have, and an unreadable value all give
        // null, so callers cannot tell these cases apart.
        Property<?, ?, ?> property = view == null ? null : reader.findProperty(view, key);
        if (property == null) {
            return null;
        }
        try {
            return property.read(view);
        } catch (PropertyException | JSONException e) {
            // A read failure is logged only at debug level and is treated as an absent value.
            Logger.debug(PropertyReader.TAG, "cannot read " + key + ": " + e.getMessage());
            return null;
        }
    }

    void apply(Rule rule) {
        if (view == null) {
            return;
        }
        Property<?, ?, ?> property = reader.findProperty(view, rule.getProperty());
        if (property == null) {
            Logger.warn(PropertyReader.TAG, "no property " + rule.getProperty() + " on " + view.getClass().getName());
            return;
        }
        // Only the first rule that touches a property keeps its value. For example, with alpha at
        // 1.0, rules setting 0.5 and then 0.2 keep 1.0 and not 0.5.
        if (!overrides.containsKey(property)) {
            try {
                overrides.put(property, property.read(view));
            } catch (PropertyException | JSONException e) {
                // A value that can't be kept can't be restored: leave the property alone.
                Logger.warn(PropertyReader.TAG, "cannot keep " + rule.getProperty() + ", not changing it", e);
                return;
            }
        }
        // The new value is handed to reader.post only after the old value is safely kept.
        reader.post(property, view, rule.getValue());
    }
}
