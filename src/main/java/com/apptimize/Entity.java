/*
 * Base of drawable entities: subclasses build the drawable, and this class adds the optional
 * metadata on the way out. createDrawable calls build and then applies the metadata. writeMetadata
 * adds the metadata's JSON keys to an entity's JSON.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawable in a form that converts to JSON and back (see {@link CacheFactory}), with its {@link DrawableMetadata
 * metadata}.
 */
abstract class Entity {
    /**
     * Null means no metadata: writeMetadata writes nothing and createDrawable returns the built
     * drawable unchanged.
     */
    private DrawableMetadata metadata;

    Entity(DrawableMetadata metadata) {
        this.metadata = metadata;
    }

    void setMetadata(DrawableMetadata metadata) {
        this.metadata = metadata;
    }

    void writeMetadata(JSONObject json) {
        if (metadata == null) {
            return;
        }
        try {
            metadata.writeTo(json);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchanged and undeclared.
            throw sneakyThrow(e);
        }
    }

    /**
     * @param original the drawable the result replaces, or null
     * @return the drawable this entity describes (null for none)
     */
    Drawable createDrawable(Drawable original) {
        Drawable drawable = build(original);
        // Metadata applies only to a real drawable; a null build result stays null.
        return drawable == null || metadata == null ? drawable : metadata.apply(drawable);
    }

    abstract Drawable build(Drawable original);

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
