/*
 * register adds one property named "background" of category IMAGE: values go through a converter
 * backed by the image cache's handler, and the view is read and written by reflection through
 * getBackground and setBackground on View.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A view's background, as an image that the image cache resolves.
 */
final class BackgroundHook {
    static final RuleCategory<Drawable> IMAGE = new RuleCategory<Drawable>(Drawable.class);

    private BackgroundHook() {
    }

    static void register(PropertyReader reg, Resources res, ImageCache images) {
        reg.register(Property.create("background", IMAGE, new PropertyValueConverter(Drawable.class, images.createHandler()),
                ReflectivePropertyAccessor.create(View.class, Drawable.class, "background", "getBackground", "setBackground")));
    }
}
