/*
 * Registers two boolean View properties, enabled and focusableInTouchMode, each read and written
 * through the named getter and setter.
 */
package com.apptimize;

import android.view.View;

/**
 * Whether a view is enabled and can take focus.
 */
final class FocusHook {
    private FocusHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(RuleCategory.BOOLEAN, View.class, boolean.class, "enabled", "isEnabled", "setEnabled");
        reg.register(RuleCategory.BOOLEAN, View.class, boolean.class, "focusableInTouchMode", "isFocusableInTouchMode",
                "setFocusableInTouchMode");
    }
}
