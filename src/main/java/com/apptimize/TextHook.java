/*
 * Registers TextView's text, hint and current text color with the PropertyReader, each read and
 * written through the getter and setter named here.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Text view properties: text, hint and text color.
 */
final class TextHook {
    private TextHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(ViewHook.STRING, TextView.class, CharSequence.class, "text", "getText", "setText");
        reg.register(ViewHook.STRING, TextView.class, CharSequence.class, "hint", "getHint", "setHint");
        reg.register(RuleCategory.INTEGER, TextView.class, int.class, "textColor", "getCurrentTextColor",
                "setTextColor");
    }
}
