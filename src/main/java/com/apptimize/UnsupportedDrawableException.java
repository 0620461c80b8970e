/*
 * Drawable exception whose message names the drawable's runtime class; a null drawable makes the
 * constructor throw NullPointerException.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/** A drawable of a kind that has no entity (only bitmaps, colors and state lists have one). */
class UnsupportedDrawableException extends DrawableException {
    UnsupportedDrawableException(Drawable drawable) {
        super("unsupported drawable: " + drawable.getClass().getName());
    }
}
