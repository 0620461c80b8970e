/*
 * Callback that hands back a loaded bitmap, its URI and the request id.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Receives the images that {@link ImageDownloader} loads, with the id of the request they answer.
 */
interface DownloadCallback {
    void save(URI uri, Bitmap bitmap, int requestId);
}
