/*
 * Registers the accessibility content description of every View as a string property, read and
 * written through its public getter and setter.
 */
package com.apptimize;

import android.view.View;

/**
 * The text that describes a view to accessibility services.
 */
final class ContentDescriptionHook {
    private ContentDescriptionHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(ViewHook.STRING, View.class, CharSequence.class, "contentDescription", "getContentDescription",
                "setContentDescription");
    }
}
