/*
 * Converts between URIs and drawables for loaded images, keeping a drawable-to-URI map in the
 * cache so that a drawable it handed out converts back to its URI. All cache access holds the
 * cache's lock. Other bitmap drawables become a PNG data URI, and anything else fails.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Resolves images through the {@link ImageCache}'s loaded images: each URI gives a new drawable of the loaded
 * image, which maps back to its URI until released. Other bitmaps map to a data URI of their PNG form.
 */
class ImageHandlerImpl implements ImageHandler {
    private static final String PNG_DATA = "data:image/png;base64,";

    private final ImageCache cache;

    ImageHandlerImpl(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public Drawable toDrawable(URI uri) {
        synchronized (cache) {
            Drawable loaded = cache.drawableCache.get(uri);
            if (loaded == null) {
                // An image that isn't loaded yet gives the caller null.
                return null;
            }
            Drawable.ConstantState state = loaded.getConstantState();
            // A new drawable from the constant state shares the image but keeps its own bounds and
            // state. Without a constant state, the cached drawable itself is handed out.
            Drawable drawable = state == null ? loaded : state.newDrawable(getResources());
            cache.uriByDrawable.put(drawable, uri);
            return drawable;
        }
    }

    @Override
    public URI toUri(Drawable drawable) throws URISyntaxException {
        synchronized (cache) {
            URI uri = cache.uriByDrawable.get(drawable);
            if (uri != null) {
                return uri;
            }
        }
        // The lock is already released, so encoding the PNG doesn't block other users of the
        // cache.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap == null) {
            // The drawable was neither handed out here nor a bitmap drawable with a bitmap.
            throw new URISyntaxException(String.valueOf(drawable), "not an image");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return new URI(PNG_DATA + Base64Text.encode(png.toByteArray()));
    }

    @Override
    public Resources getResources() {
        return cache.getResources();
    }

    @Override
    public void release(Drawable drawable) {
        synchronized (cache) {
            // Until this is called, the drawable keeps resolving to its URI.
            cache.uriByDrawable.remove(drawable);
        }
    }
}
