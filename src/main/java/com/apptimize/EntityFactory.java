package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.ArrayList;

/**
 * Picks the entity kind for a drawable after peeling its inset wrappers, keeping the alpha and
 * insets as metadata. Null gives an EmptyEntity. Bitmap, color and state-list drawables map to
 * their entities. Anything else fails with UnsupportedDrawableException. All failures propagate
 * unwrapped through rethrow.
 */
public class EntityFactory {
    public static Entity wrap(Drawable drawable) {
        try {
            if (drawable == null) {
                return new EmptyEntity();
            }

            // Metadata is read from the full wrapper chain, and the kind from the innermost
            // drawable.
            DrawableMetadata md = DrawableMetadata.parse(drawable);
            Drawable d = DrawableMetadata.unwrap(drawable);
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)d;
                return new BitmapEntity(md, bitmapDrawable);
            } else if (d instanceof ColorDrawable) {
                // ColorDrawable.getColor is only available from API 11, so older devices fail with
                // colorDrawableMessage.
                if(Build.VERSION.SDK_INT >= 11){
                    return new ColorEntity(md, ((ColorDrawable)d).getColor());
                }
                throw new ImageException(colorDrawableMessage);

            } else if (d instanceof StateListDrawable) {
                // Starts with an empty list of state sets.
                return new StateListEntity(md, (StateListDrawable)d, new ArrayList<int[]>());
            }
            throw new UnsupportedDrawableException(d);
        } catch (Throwable t) {
            // Catches everything, so checked ImageException and errors leave as their own types.
            throw rethrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String colorDrawableMessage;

    // XOR-decodes the message
    static {
        // Each character is XORed with one of five keys chosen by its position modulo 5, and the
        // result is interned.
        char[] data = "".toCharArray();
        for (int count = 0; count < data.length; count++) {
            int key = data[count];

            switch (count % 5) {
                case 0:
                    key ^= 25;
                    break;
                case 1:
                    key ^= 19;
                    break;
                case 2:
                    key ^= 27;
                    break;
                case 3:
                    key ^= 4;
                    break;
                default:
                    key ^= 87;
                    break;
            }

            data[count] = (char) key;
        }
        colorDrawableMessage = (new String(data)).intern();
    }
}
