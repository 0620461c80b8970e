/*
 * Wraps ensureCacheDir in a Runnable so it can be handed to a thread or an executor.
 */
package com.apptimize;

/** Makes sure the image cache directory exists. */
class CacheInitTask implements Runnable {
    private final ImageDownloader downloader;

    CacheInitTask(ImageDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        downloader.ensureCacheDir();
    }
}
