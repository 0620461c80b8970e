/*
 * Captures a drawable's alpha and the total padding its inset wrappers add, and moves both between
 * a drawable and JSON. parse(Drawable) reads alpha and peels the InsetDrawable layers one by one,
 * adding up each layer's inset. unwrap peels the same layers to reach the content drawable.
 * writeTo and parse(JSONObject) form a round trip that leaves default values out. apply re-creates
 * the effect on a new drawable.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a drawable carries besides its content: its alpha and the insets of the {@link InsetDrawable}s around it.
 * Read from a drawable or from an entity's JSON, written back to JSON and re-applied to a new drawable.
 */
class DrawableMetadata {
    private static final String ALPHA = "alpha";
    private static final String INSETS = "insets";
    /**
     * An alpha of 255 is fully opaque and is the default both ways: it is never written to JSON
     * and never applied.
     */
    private static final int OPAQUE = 255;

    private final int alpha;
    private final Rect insets;

    private DrawableMetadata(int alpha, Rect insets) {
        this.alpha = alpha;
        this.insets = insets;
    }

    static DrawableMetadata parse(Drawable drawable) {
        // Drawable.getAlpha is only available from API 19, so earlier devices are taken as opaque.
        int alpha = Build.VERSION.SDK_INT >= 19 ? drawable.getAlpha() : OPAQUE;
        Rect insets = new Rect();
        Drawable d = drawable;
        Drawable inner;
        // Each pass peels one InsetDrawable; unwrapOnce returns its argument for anything else,
        // which ends the loop. A null inner drawable also ends it on the next pass, because
        // unwrapOnce(null) returns null.
        while ((inner = unwrapOnce(d)) != d) {
            Rect outer = new Rect();
            Rect content = new Rect();
            d.getPadding(outer);
            if (inner != null) {
                inner.getPadding(content);
            }
            // A layer's inset is its padding minus that of the drawable it wraps: an outer left
            // padding of 12 over an inner padding of 2 adds 10, and nested layers add up.
            insets.left += outer.left - content.left;
            insets.top += outer.top - content.top;
            insets.right += outer.right - content.right;
            insets.bottom += outer.bottom - content.bottom;
            d = inner;
        }
        return new DrawableMetadata(alpha, insets);
    }

    static DrawableMetadata parse(JSONObject json) {
        Rect insets = new Rect();
        JSONArray array = json.optJSONArray(INSETS);
        // A missing array, or one without exactly four entries, leaves every inset at 0; the order
        // is left, top, right, bottom, as writeTo writes it.
        if (array != null && array.length() == 4) {
            insets.set(array.optInt(0), array.optInt(1), array.optInt(2), array.optInt(3));
        }
        return new DrawableMetadata(json.optInt(ALPHA, OPAQUE), insets);
    }

    /** @return the drawable inside the inset wrappers around it (the drawable itself if there are none) */
    static Drawable unwrap(Drawable drawable) {
        Drawable d = drawable;
        Drawable inner;
        // Unlike parse, this stops at a null inner drawable, so the result is the last non-null
        // drawable in the chain.
        while ((inner = unwrapOnce(d)) != d && inner != null) {
            d = inner;
        }
        return d;
    }

    private static Drawable unwrapOnce(Drawable drawable) {
        // Below API 19 nothing is unwrapped, so parse finds no insets there and unwrap returns its
        // argument.
        if (Build.VERSION.SDK_INT >= 19 && drawable instanceof InsetDrawable) {
            return ((InsetDrawable) drawable).getDrawable();
        }
        return drawable;
    }

    void writeTo(JSONObject json) throws JSONException {
        // Default values are left out and parse(JSONObject) restores them, so a round trip gives
        // the same metadata.
        if (alpha != OPAQUE) {
            json.put(ALPHA, alpha);
        }
        if (hasInsets()) {
            json.put(INSETS, new JSONArray().put(insets.left).put(insets.top).put(insets.right).put(insets.bottom));
        }
    }

    /** @return the drawable with this alpha and wrapped in these insets */
    Drawable apply(Drawable drawable) {
        Drawable d = drawable;
        if (alpha != OPAQUE) {
            // mutate comes first, so the alpha change is not shared with other drawables made from
            // the same constant state.
            d = d.mutate();
            d.setAlpha(alpha);
        }
        if (hasInsets()) {
            // The inset wrapper goes outside the drawable whose alpha was changed, the reverse of
            // the order parse peels.
            d = new InsetDrawable(d, insets.left, insets.top, insets.right, insets.bottom);
        }
        return d;
    }

    private boolean hasInsets() {
        return insets.left != 0 || insets.top != 0 || insets.right != 0 || insets.bottom != 0;
    }
}
