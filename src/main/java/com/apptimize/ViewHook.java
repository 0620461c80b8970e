/*
 * Registers View properties with the PropertyReader and declares the FLOAT and STRING rule
 * categories that other property registrations reuse.
 */
package com.apptimize;

import android.view.View;

/**
 * Properties every view has: alpha, visibility and left padding.
 */
final class ViewHook {
    static final RuleCategory<Float> FLOAT = new RuleCategory<Float>(Float.class);
    static final RuleCategory<String> STRING = new RuleCategory<String>(String.class);

    private ViewHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(FLOAT, View.class, float.class, "alpha", "getAlpha", "setAlpha");
        reg.register(RuleCategory.INTEGER, View.class, int.class, "visibility", "getVisibility", "setVisibility");
        // View has no setPaddingLeft, so paddingLeft is registered with its own accessor and
        // converter instead of getter and setter names.
        reg.register(Property.create("paddingLeft", RuleCategory.INTEGER, new PropertyValueConverter(),
                new ViewPaddingLeftProperty(View.class, Number.class, "paddingLeft")));
    }
}
