/*
 * Registers View's clickable and long-clickable flags with the reader as boolean properties, each
 * given by property name and getter and setter method names.
 */
package com.apptimize;

import android.view.View;

/**
 * Whether a view takes clicks and long clicks.
 */
final class ClickHook {
    private ClickHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(RuleCategory.BOOLEAN, View.class, boolean.class, "clickable", "isClickable", "setClickable");
        reg.register(RuleCategory.BOOLEAN, View.class, boolean.class, "longClickable", "isLongClickable",
                "setLongClickable");
    }
}
