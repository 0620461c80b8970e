/*
 * A string set of drawable type names, holding "drawable" when created.
 */
package com.apptimize;

import java.util.HashSet;

/** Names of the value types whose values are drawables, and so may refer to images (see {@link ImageCache}). */
class DrawableTypeNames extends HashSet<String> {
    DrawableTypeNames() {
        add("drawable");
    }
}
