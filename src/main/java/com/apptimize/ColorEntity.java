/*
 * Draws a solid color as a new ColorDrawable.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** A solid color. */
class ColorEntity extends Entity {
    private final int color;

    ColorEntity(DrawableMetadata metadata, int color) {
        super(metadata);
        this.color = color;
    }

    int getColor() {
        return color;
    }

    /**
     * The original is ignored, and a stored 0x00336699 draws as 0xFF336699.
     */
    @Override
    Drawable build(Drawable original) {
        // opaque: the alpha is the metadata's, as in the JSON form
        return new ColorDrawable(color | 0xFF000000);
    }
}
