/*
 * An entity whose drawable is fixed when it is constructed.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/** An image; in JSON it is the image's URI (see {@link ImageHandler}). */
class BitmapEntity extends Entity {
    private final Drawable drawable;

    BitmapEntity(DrawableMetadata metadata, Drawable drawable) {
        super(metadata);
        this.drawable = drawable;
    }

    Drawable getDrawable() {
        return drawable;
    }

    /**
     * The original is ignored, and every call returns the same stored Drawable instance.
     */
    @Override
    Drawable build(Drawable original) {
        return drawable;
    }
}
