/*
 * Entity standing for no drawable at all, with no metadata.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/** No drawable. */
class EmptyEntity extends Entity {
    EmptyEntity() {
        super(null);
    }

    @Override
    Drawable build(Drawable original) {
        // Ignores the original, so createDrawable also gives null.
        return null;
    }
}
