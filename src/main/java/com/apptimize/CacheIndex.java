/*
 * Keeps a map from cached file name to last-use time, read lazily from the index file the first
 * time any method needs it. record stamps a file only if it exists on disk. store writes the bytes
 * through the downloader and then stamps them. commit expires stale entries and rewrites the index
 * file. The dirty flag carries unsaved changes across calls, so commit writes the file only when
 * something changed.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Index of the images in the disk cache with the time each was last used. Using an image (loading, storing,
 * touching it) stamps it; {@link #commit()} deletes the images unused for {@link #MAX_UNUSED_MILLIS} and saves
 * the index, in a file beside the images. Only indexed files are ever deleted.
 */
class CacheIndex {
    private static final String TAG = CacheIndex.class.getSimpleName();
    private static final String INDEX_FILE = "image_cache_index";
    /**
     * Thirty days is 2,592,000,000 ms. The 30L keeps the product in long, because the value
     * exceeds the int range.
     */
    static final long MAX_UNUSED_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private final ImageCache cache;
    // file name -> time of last use; read from the index file on first use
    private Map<String, Long> lastUse;
    /**
     * True while the map differs from the index file; only a successful save clears it.
     */
    private boolean dirty;

    CacheIndex(ImageCache cache) {
        this.cache = cache;
    }

    /** The image is used (loaded, read again, cached in memory): stamped if it is on disk. */
    synchronized void record(URI uri) {
        String name = fileName(uri);
        // A URI that was never saved to disk does not get indexed.
        if (file(name).exists()) {
            entries().put(name, System.currentTimeMillis());
            dirty = true;
        }
    }

    synchronized boolean contains(URI uri) {
        String name = fileName(uri);
        // Both checks are needed: an entry whose file was removed outside this index answers
        // false.
        return entries().containsKey(name) && file(name).exists();
    }

    /** Saves the image data to disk and indexes it. */
    void store(URI uri, byte[] data) {
        // Saves before recording, because record stamps only files that exist.
        cache.downloader.saveToDisk(uri, data);
        record(uri);
    }

    synchronized void commit() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = entries().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            // An entry last used 31 days ago expires; one used 29 days ago is kept.
            if (now - entry.getValue() > MAX_UNUSED_MILLIS) {
                File file = file(entry.getKey());
                // A file that cannot be deleted keeps its entry, so the next commit tries again.
                // An entry whose file is already gone is simply dropped.
                if (file.exists() && !file.delete()) {
                    continue;
                }
                it.remove();
                dirty = true;
            }
        }
        if (dirty) {
            save();
        }
    }

    private String fileName(URI uri) {
        return cache.downloader.toFileName(uri);
    }

    private File file(String name) {
        // The index file and the images share the downloader's cache directory.
        return new File(ImageDownloader.getCacheDir(cache.downloader.context), name);
    }

    private Map<String, Long> entries() {
        if (lastUse == null) {
            lastUse = new HashMap<String, Long>();
            File index = file(INDEX_FILE);
            if (index.exists()) {
                load(index);
            }
        }
        return lastUse;
    }

    // One entry a line: time of last use, a tab, file name.
    private void load(File index) {
        try (BufferedReader reader = new BufferedReader(new FileReader(index))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Lines with no tab, or starting with one, are skipped. A bad number ends the
                // load, keeping the entries read before it.
                if (tab > 0) {
                    lastUse.put(line.substring(tab + 1), Long.parseLong(line.substring(0, tab)));
                }
            }
        } catch (IOException | NumberFormatException e) {
            Logger.warn(TAG, "Could not read the image cache index", e);
        }
    }

    private void save() {
        // Rewrites the whole file from the map. On an IO error dirty stays set, so the next commit
        // tries again.
        try (Writer writer = new FileWriter(file(INDEX_FILE))) {
            for (Map.Entry<String, Long> entry : lastUse.entrySet()) {
                writer.write(entry.getValue() + "\t" + entry.getKey() + "\n");
            }
            dirty = false;
        } catch (IOException e) {
            Logger.warn(TAG, "Could not save the image cache index", e);
        }
    }
}
