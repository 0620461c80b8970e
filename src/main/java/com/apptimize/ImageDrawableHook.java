/*
 * Registers the image view's "image" property in the image category. Its getter and setter are
 * getDrawable and setImageDrawable, and values convert through a new handler that the given image
 * cache creates.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image view's image, as an image that the image cache resolves.
 */
final class ImageDrawableHook {
    private ImageDrawableHook() {
    }

    static void register(PropertyReader reg, ImageCache images) {
        reg.register(Property.create("image", BackgroundHook.IMAGE,
                new PropertyValueConverter(Drawable.class, images.createHandler()),
                ReflectivePropertyAccessor.create(ImageView.class, Drawable.class, "image", "getDrawable",
                        "setImageDrawable")));
    }
}
