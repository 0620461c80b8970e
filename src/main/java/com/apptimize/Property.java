/*
 * Joins a converter and an accessor into one named view property. read and write check the view's
 * type, convert between JSON and Java form, and go through the accessor. PropertyReader.register
 * sets registry and hooks the setter from the accessor, so afterCall can report setter calls the
 * app makes. The SDK's own writes raise PropertyReader.writing so that they are not reported.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * A view property that changes can set: its name, value type, converter and accessor. Once registered it also
 * watches its setter, so that the app's own calls on a tracked view become that view's base value.
 *
 * @param <V> the views that have it
 * @param <T> its value type
 * @param <C> the value type of its category
 */
class Property<V, T, C> extends MethodListener {
    private final String name;
    private final RuleCategory<C> category;
    private final PropertyValueConverter converter;
    private final PropertyAccessor<T, V> accessor;
    private final List<Method> methods;
    /**
     * Assigned by PropertyReader.register before the setter is hooked, which afterCall relies on.
     */
    PropertyReader registry;

    private Property(String name, RuleCategory<C> category, PropertyValueConverter converter, PropertyAccessor<T, V> accessor) {
        this.name = name;
        this.category = category;
        this.converter = converter;
        this.accessor = accessor;
        // A missing setter does not fail construction; the property simply has no method to watch,
        // so no call to it is ever reported.
        List<Method> setters;
        try {
            setters = Collections.singletonList(accessor.getAccessor());
        } catch (NoSuchMethodException e) {
            Logger.debug(PropertyReader.TAG, "no setter to watch for " + name);
            setters = Collections.emptyList();
        }
        this.methods = setters;
    }

    static <V, T, C> Property<V, T, C> create(String name, RuleCategory<C> category, PropertyValueConverter converter,
                                             PropertyAccessor<T, V> accessor) {
        return new Property<V, T, C>(name, category, converter, accessor);
    }

    String getName() {
        return name;
    }

    RuleCategory<C> getCategory() {
        return category;
    }

    /** @return the methods that set the property */
    List<Method> getMethods() {
        return methods;
    }

    Class<V> getOwner() {
        return accessor.getTargetType();
    }

    /**
     * Subclasses match too, so a property owned by View applies to every view.
     */
    boolean appliesTo(View view) {
        return accessor.getTargetType().isInstance(view);
    }

    @SuppressWarnings("unchecked")
    private V checked(View view) throws PropertyException {
        if (!appliesTo(view)) {
            throw new PropertyException(view.getClass().getName() + " has no " + name);
        }
        return (V) view;
    }

    /** @return the view's value in JSON form */
    Object read(View view) throws PropertyException, JSONException {
        return converter.toJson(accessor.getValue(checked(view)));
    }

    /** Sets the view's value from its JSON form. */
    @SuppressWarnings("unchecked")
    void write(View view, Object value) throws PropertyException {
        V target = checked(view);
        T converted = (T) converter.toJava(value);
        // Saves the previous flag and restores it in finally, so nested writes and thrown
        // exceptions leave the flag as it was.
        boolean writing = PropertyReader.writing;
        PropertyReader.writing = true;
        try {
            accessor.setValue(target, converted);
        } catch (RuntimeException e) {
            throw new PropertyException("cannot set " + name + " to " + value, e);
        } finally {
            PropertyReader.writing = writing;
        }
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        // Only the app's own calls on views reach the registry; the flag that write raises filters
        // out the SDK's writes.
        if (!PropertyReader.writing && target instanceof View) {
            registry.onPropertySet(this, (View) target);
        }
    }
}
