package com.apptimize;

import android.view.View;

/**
 * Whether a view keeps its window's screen on while shown.
 */
final class WindowHook {
    private WindowHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(RuleCategory.BOOLEAN, View.class, boolean.class, "keepScreenOn", "getKeepScreenOn",
                "setKeepScreenOn");
    }
}
