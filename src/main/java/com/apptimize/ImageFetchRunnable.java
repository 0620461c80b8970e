/*
 * Refreshes the cache's activity tracker when run, if one is set.
 */
package com.apptimize;

/** After images were loaded on request: the tracked views are refreshed so that they show them. */
class ImageFetchRunnable implements Runnable {
    private final ImageCache cache;

    ImageFetchRunnable(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        // Read once into a local so that the null check and the call see the same tracker.
        ActivityTracker listener = cache.listener;
        if (listener != null) {
            listener.refresh();
        }
    }
}
