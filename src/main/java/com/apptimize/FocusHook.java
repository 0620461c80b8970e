package com.apptimize;

import android.view.View;

/**
 * Whether a view is enabled and can take focus.
 */
final class FocusHook {
    private FocusHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(Property.create("enabled", RuleCategory.BOOLEAN, Flags.of(Boolean.class),
                PropertyAccessor2.create(View.class, boolean.class, "enabled", "isEnabled", "setEnabled")));
        reg.register(Property.create("focusableInTouchMode", RuleCategory.BOOLEAN, Flags.of(Boolean.class),
                PropertyAccessor2.create(View.class, boolean.class, "focusableInTouchMode", "isFocusableInTouchMode",
                        "setFocusableInTouchMode")));
    }
}
