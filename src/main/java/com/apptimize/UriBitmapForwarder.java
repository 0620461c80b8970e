/*
 * Receives downloaded bitmaps and passes each one, with its URI and dispose hint unchanged, to the
 * ImageCache.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class UriBitmapForwarder implements DownloadCallback {

    final ImageCache cache;

    UriBitmapForwarder(ImageCache cache) {
        this.cache = cache;
    }

    public void save(URI uri, Bitmap bitmap, int disposeHint) {
        cache.onBitmapLoaded(uri, bitmap, disposeHint);
    }

}
