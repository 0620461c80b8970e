/*
 * Walks the given URIs and downloads each one whose cache file, named by the downloader's
 * toFileName, is missing from the downloader's cache directory.
 */
package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.Set;

/** Downloads to disk the images that aren't there yet, without loading them for use. */
class PrefetchTask implements Runnable {
    private final ImageDownloader downloader;
    private final Set<URI> uris;

    PrefetchTask(ImageDownloader downloader, Set<URI> uris) {
        this.downloader = downloader;
        this.uris = uris;
    }

    @Override
    public void run() {
        File dir = ImageDownloader.getCacheDir(downloader.context);
        for (URI uri : uris) {
            // Existence is the only check, so this task never downloads a file that is already
            // present, whatever its contents.
            if (!new File(dir, downloader.toFileName(uri)).exists()) {
                downloader.download(uri);
            }
        }
    }
}
