/*
 * Runnable that hands one image load to the downloader.
 */
package com.apptimize;

import java.net.URI;

/** Loads one image, from disk or the network, for a request of the given id. */
class LoadTask implements Runnable {
    private final ImageDownloader downloader;
    private final URI uri;
    private final int requestId;

    LoadTask(ImageDownloader downloader, URI uri, int requestId) {
        this.downloader = downloader;
        this.uri = uri;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // All loading and delivery happen in the downloader; the request id lets it match the
        // result to the request that asked for it.
        downloader.fetchAndDeliver(uri, requestId);
    }
}
