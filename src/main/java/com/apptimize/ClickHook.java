package com.apptimize;

import android.view.View;

/**
 * Whether a view takes clicks and long clicks.
 */
final class ClickHook {
    private ClickHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(Property.create("clickable", RuleCategory.BOOLEAN, Flags.of(Boolean.class),
                PropertyAccessor2.create(View.class, boolean.class, "clickable", "isClickable", "setClickable")));
        reg.register(Property.create("longClickable", RuleCategory.BOOLEAN, Flags.of(Boolean.class),
                PropertyAccessor2.create(View.class, boolean.class, "longClickable", "isLongClickable",
                        "setLongClickable")));
    }
}
