/*
 * Read-only property accessor that gives a view's id as its resource entry name; it is registered
 * as the "id" property and built only through register.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import java.lang.reflect.Method;

/**
 * A view's id by its resource name ("id"), for targeting; it can't be set.
 */
final class ViewIdAccessor implements PropertyAccessor<String, View> {
    private final Resources res;

    private ViewIdAccessor(Resources res) {
        this.res = res;
    }

    static void register(PropertyReader reg, Resources res) {
        reg.register(Property.create("id", ViewHook.STRING, Converters.of(String.class), new ViewIdAccessor(res)));
    }

    @Override
    public Class<View> getTargetType() {
        return View.class;
    }

    @Override
    public Method getAccessor() throws NoSuchMethodException {
        // No setter method exists for this property, so asking for one always throws.
        throw new NoSuchMethodException("the id name can't be set");
    }

    @Override
    public void setValue(View target, String value) {
        // Writes are ignored and only logged as a warning.
        Logger.warn(PropertyReader.TAG, "the id name can't be set");
    }

    @Override
    public String getValue(View target) {
        // Views without an id, and ids not found in the resources, read as null.
        if (target.getId() == View.NO_ID) {
            return null;
        }
        try {
            return res.getResourceEntryName(target.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
