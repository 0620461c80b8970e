/*
 * Keeps the registered properties in registration order and links them to the view nodes.
 * Registration hooks each setter through NativeLoader. Name lookups resolve to the most specific
 * property, and reads report each distinct name once. Writes are deferred onto the node factory's
 * scheduler, and app-made setter calls become node overrides. setComponentLoader must run before
 * post or onPropertySet, both of which use the node factory.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registered view properties: finds them by name for a view, reads them all for the view tree, hooks their
 * setters, and writes rule values in the order of the UI work.
 */
class PropertyReader {
    static final String TAG = PropertyReader.class.getSimpleName();

    /** Set while the SDK itself writes a property, so that the setter hooks let it pass. */
    static boolean writing;

    private final List<Property<?, ?, ?>> properties = new ArrayList<Property<?, ?, ?>>();
    private NodeFactory nodeFactory;

    void setComponentLoader(NodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    void register(Property<?, ?, ?> property) {
        properties.add(property);
        // The registry is set before hooking, so the property can report setter calls as soon as
        // the hook is live.
        property.registry = this;
        for (Method method : property.getMethods()) {
            NativeLoader.registerListenerOnce(method, property);
        }
    }

    /** Registers the property that the owner's getter and setter of that name give, with its value type's converter. */
    void register(RuleCategory<?> category, Class<? extends View> owner, Class<?> type, String name, String getter,
                  String setter) {
        // The value type picks both the converter and the parameter type the setter is looked up
        // with.
        register(Property.create(name, category, Converters.of(type),
                ReflectivePropertyAccessor.create(owner, type, name, getter, setter)));
    }

    /** @return the property of that name that the view has; the one for the most derived view class wins */
    Property<?, ?, ?> findProperty(View view, String name) {
        Property<?, ?, ?> found = null;
        for (Property<?, ?, ?> property : properties) {
            if (property.getName().equals(name) && property.appliesTo(view)
                    && (found == null || found.getOwner().isAssignableFrom(property.getOwner()))) {
                found = property;
            }
        }
        return found;
    }

    /** @return name, type and current value of each property the view has */
    JSONArray readProperties(View view) throws JSONException {
        JSONArray result = new JSONArray();
        // Names already emitted are tracked, so each name appears once, carrying the value of the
        // property that findProperty picks for that name.
        List<String> seen = new ArrayList<String>();
        for (Property<?, ?, ?> registered : properties) {
            if (!registered.appliesTo(view) || seen.contains(registered.getName())) {
                continue;
            }
            seen.add(registered.getName());
            // Never null here, because the registered property itself matches both the name and
            // the view.
            Property<?, ?, ?> property = findProperty(view, registered.getName());
            JSONObject json = new JSONObject();
            json.put("name", property.getName());
            json.put("type", property.getCategory().getType().getSimpleName());
            try {
                json.put("value", property.read(view));
            } catch (PropertyException e) {
                Logger.debug(TAG, "cannot read " + property.getName() + ": " + e.getMessage());
                json.put("value", JSONObject.NULL);
            }
            result.put(json);
        }
        return result;
    }

    /** Writes after the UI work queued so far (e.g. the capture of an app's own value). */
    void post(final Property<?, ?, ?> property, final View view, final Object value) {
        // Running on the scheduler orders the write after any work already posted to it. Failures
        // are logged, not thrown, because no caller is waiting for the result.
        nodeFactory.getScheduler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    property.write(view, value);
                } catch (PropertyException e) {
                    Logger.warn(TAG, "cannot apply " + property.getName(), e);
                }
            }
        });
    }

    /** The app set a property: the view's node takes the new value as its base. */
    void onPropertySet(Property<?, ?, ?> property, View view) {
        ViewNode node = nodeFactory.findNode(view);
        // Views without a node are ignored. The first setter method is the one recorded with the
        // override.
        if (node != null && !property.getMethods().isEmpty()) {
            node.registerOverride(property, property.getMethods().get(0));
        }
    }
}
