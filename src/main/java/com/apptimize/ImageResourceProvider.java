/*
 * Implements ImageHandler by recording requested image URIs instead of loading them: each
 * toDrawable call appends the URI and returns one shared 1x1 ALPHA_8 drawable. getUris hands out a
 * copy of what has been collected, clearUris empties it, and release and toUri always throw.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class ImageResourceProvider implements ImageHandler
{
    final ImageCache imageCache;

    private List<URI> uris;

    private Bitmap placeholderBitmap;
    private BitmapDrawable placeholderDrawable;

    ImageResourceProvider(ImageCache imageCache)
    {
        this.imageCache = imageCache;

        this.uris = new ArrayList<URI>();

        this.placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads through imageCache, so that field must be assigned before this line
        // runs.
        this.placeholderDrawable = new BitmapDrawable(this.getResources(), this.placeholderBitmap);
    }

    public synchronized void clearUris()
    {
        this.uris.clear();
    }

    public synchronized List<URI> getUris()
    {
        // Returning a copy lets callers iterate without holding this lock and without seeing later
        // additions.
        return new ArrayList<URI>(this.uris);
    }

    @Override
    public void release(Drawable drawable)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI toUri(Drawable drawable)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable toDrawable(URI uri)
    {
        // Duplicates are kept in call order, and every call returns the same drawable instance.
        this.uris.add(uri);
        return this.placeholderDrawable;
    }

    @Override
    public Resources getResources()
    {
        return this.imageCache.getResources();
    }
}
