package com.apptimize;

import android.widget.ImageView;

/**
 * Image view properties that need no image: image alpha and bounds adjustment.
 */
final class ImageHook {
    private ImageHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(Property.create("imageAlpha", RuleCategory.INTEGER, new IntegerMatcher(),
                PropertyAccessor2.create(ImageView.class, int.class, "imageAlpha", "getImageAlpha", "setImageAlpha")));
        reg.register(Property.create("adjustViewBounds", RuleCategory.BOOLEAN, Flags.of(Boolean.class),
                PropertyAccessor2.create(ImageView.class, boolean.class, "adjustViewBounds", "getAdjustViewBounds",
                        "setAdjustViewBounds")));
    }
}
