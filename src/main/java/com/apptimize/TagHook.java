/*
 * Registers a "tag" property on View that is read through getTag, written through setTag, and
 * converted to String.
 */
package com.apptimize;

import android.view.View;

/**
 * A view's tag, which apps use to name views for analytics; targeting can match on it.
 */
final class TagHook {
    private TagHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(Property.create("tag", ViewHook.STRING, Converters.of(String.class),
                ReflectivePropertyAccessor.create(View.class, Object.class, "tag", "getTag", "setTag")));
    }
}
