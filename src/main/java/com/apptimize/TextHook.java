package com.apptimize;

import android.widget.TextView;

/**
 * Text view properties: text, hint and text color.
 */
final class TextHook {
    private TextHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(Property.create("text", ViewHook.STRING, Flags.of(CharSequence.class),
                PropertyAccessor2.create(TextView.class, CharSequence.class, "text", "getText", "setText")));
        reg.register(Property.create("hint", ViewHook.STRING, Flags.of(CharSequence.class),
                PropertyAccessor2.create(TextView.class, CharSequence.class, "hint", "getHint", "setHint")));
        reg.register(Property.create("textColor", RuleCategory.INTEGER, new IntegerMatcher(),
                PropertyAccessor2.create(TextView.class, int.class, "textColor", "getCurrentTextColor",
                        "setTextColor")));
    }
}
