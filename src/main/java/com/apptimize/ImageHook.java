/*
 * Registers two image view properties by getter and setter: imageAlpha as an integer, and
 * adjustViewBounds as a boolean read with getAdjustViewBounds.
 */
package com.apptimize;

import android.widget.ImageView;

/**
 * Image view properties that need no image: image alpha and bounds adjustment.
 */
final class ImageHook {
    private ImageHook() {
    }

    static void register(PropertyReader reg) {
        reg.register(RuleCategory.INTEGER, ImageView.class, int.class, "imageAlpha", "getImageAlpha", "setImageAlpha");
        reg.register(RuleCategory.BOOLEAN, ImageView.class, boolean.class, "adjustViewBounds", "getAdjustViewBounds",
                "setAdjustViewBounds");
    }
}
