/*
 * Declares an image bridge that turns URIs into drawables and drawables back into URIs, exposes
 * the Resources in use, and takes back drawables through release.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

public interface ImageHandler {
    public Drawable toDrawable(URI uri);
    public URI toUri(Drawable drawable) throws URISyntaxException;

    public Resources getResources();

    public void release(Drawable drawable);
}
