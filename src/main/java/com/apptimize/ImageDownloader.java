/*
 * Loads bitmaps by URI from a per-app file cache or from the network, doing all the work on the
 * supplied executor. The constructor queues a cache init task. loadImage queues a load task that
 * ends in fetchAndDeliver, which tries the disk for cacheable schemes and otherwise downloads,
 * writes the bytes to the cache and decodes them. Any bitmap that results goes to the callback,
 * and cacheIndex.record is called for the URI on both paths.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageDownloader
{
    /**
     * Entries are decoded once at class load. Index 0 names the cache folder, indices 2 and 3 are
     * the schemes matched by hasCacheableScheme, and the rest are log texts.
     */
    private static final String[] strings = {
	    decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode("")
    };

    private static final String logTag = ImageDownloader.class.getSimpleName();

    // Undoes the XOR masking of the string table entries.
    private static String decode(String s)
    {
	char[] chars = s.toCharArray();
	// Each char is XORed with a key picked by its position modulo 5, so the keys repeat every five
	// chars. XOR is its own inverse, so the same routine both masks and unmasks.
	for (int i = 0; i < chars.length; i++)
	{
	    int key;
	    switch (i % 5)
	    {
		case 0:
		    key = 53;
		    break;
		case 1:
		    key = 53;
		    break;
		case 2:
		    key = 42;
		    break;
		case 3:
		    key = 45;
		    break;
		default:
		    key = 88;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	// Interning makes every table entry the canonical instance of its text.
	return new String(chars).intern();
    }

    public static File getCacheDir(Context context)
    {
        return new File(context.getFilesDir().getPath(), strings[0]);
    }

    private final ConnectivityChecker connectivity;
    private final CacheIndex cacheIndex;
    private ExecutorService executor;

    private DownloadCallback callback;
    Context context;

    public ImageDownloader(DownloadCallback callback, Context context,
	    ExecutorService executor, final ConnectivityChecker connectivity,
	    final CacheIndex cacheIndex)
    {
	this.callback = callback;
	this.context = context;
	this.executor = executor;
	this.connectivity = connectivity;
	this.cacheIndex = cacheIndex;

	// The init task is submitted before any load. Only an executor that runs tasks in submission
	// order guarantees it finishes before later loads.
	executor.submit(new CacheInitTask(this));
    }

    public void loadImage(URI uri, int requestId)
    {
	executor.submit(new LoadTask(this, uri, requestId));
    }

    void fetchAndDeliver(URI uri, int requestId)
    {
	Bitmap bitmap;

	// First check filesystem cache
	if (hasCacheableScheme(uri) && ((bitmap = readFromDisk(uri)) != null))
	{
	    cacheIndex.record(uri);
	    callback.save(uri, bitmap, requestId);
	}
	// else fall back to network
	else
	{
	    // download returns null when offline or on any failure or timeout. The index is still
	    // recorded, but the callback is skipped, so a failed request gets no reply.
	    bitmap = download(uri);
	    cacheIndex.record(uri);
	    if (bitmap != null)
		callback.save(uri, bitmap, requestId);
	}
    }

    Bitmap download(URI uri)
    {
	// Offline returns null straight away, even for a URI already in the cache index.
	if (connectivity.isOffline())
	{
	    Logger.error(logTag, strings[7] + uri);
	    return null;
	}

	// re-check that we don't already have it
	if (cacheIndex.contains(uri))
	{
	    cacheIndex.record(uri);
	    return readFromDisk(uri);
	}

	try
	{
	    URLConnection conn = uri.toURL().openConnection();
	    // Connect and read are each capped at 15 seconds. A timeout raises SocketTimeoutException,
	    // which is caught before IOException because it is a subclass of it.
	    conn.setConnectTimeout(15000);
	    conn.setReadTimeout(15000);
	    conn.connect();

	    BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
	    byte[] bytes = CryptoUtils.readStream(is);

	    // The raw bytes are cached before decoding, so data that BitmapFactory can't decode is
	    // still written to disk, and decodeByteArray then returns null.
	    saveToDisk(uri, bytes);
	    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

	}
	catch (MalformedURLException e)
	{
	    Logger.warn(logTag, strings[4], e);
	}
	catch (SocketTimeoutException e)
	{
	    Logger.verbose(logTag, strings[6] + uri);
	}
	catch (IOException e)
	{
	    Logger.debug(logTag, strings[5], e);
	}

	return null;
    }

    public Bitmap readFromDisk(URI uri)
    {

	// The file name comes from toFileName, the same way saveToDisk names it, so a lookup only hits
	// when both produce the same name.
	final File file = new File(getCacheDir(context), toFileName(uri));
	if (!file.exists())
	    return null;
	InputStream is = null;
	try
	{
	    is = new BufferedInputStream(new FileInputStream(file));
	    final Bitmap result = BitmapFactory.decodeStream(is);
	    // On success the stream is closed here. The catch block closes it on failure, and any
	    // error from that close is dropped.
	    is.close();
	    return result;
	}
	catch (Exception e)
	{
	    Logger.warn(logTag, strings[8] + uri, e);
	    try
	    {
		if (is != null)
		    is.close();
	    }
	    catch (Exception e1)
	    {
		// ignore - we are just cleaning up here. If there's a problem
		// it will fail silently.
	    }

	    return null;
	}
    }

    public void saveToDisk(URI uri, byte[] bytes)
    {

	final File file = new File(getCacheDir(context), toFileName(uri));
	// try-with-resources closes the channel, which also closes its stream. A write failure is only
	// logged, so the caller can't tell it happened.
	try (FileChannel channel = new FileOutputStream(file).getChannel())
	{
	    channel.write(ByteBuffer.wrap(bytes));
	}
	catch (Exception e)
	{
	    Logger.warn(logTag, strings[1] + uri, e);
	}
    }

    public boolean hasCacheableScheme(URI uri)
    {
	final String scheme = uri.getScheme();
	// The URI needs a scheme, since getScheme returns null for a relative URI and the equals call
	// would then throw.
	return scheme.equals(strings[3]) || scheme.equals(strings[2]);
    }

    final void ensureCacheDir()
    {
	// make sure the cache directory exists
	getCacheDir(context).mkdir();
    }

    final String toFileName(URI uri)
    {
	return uri.toString().replace('/', '_');
    }

    public void prefetch(Set<URI> resourceFiles)
    {
	// Prefetch runs on the same executor as loads and the init task.
	executor.submit(new PrefetchTask(this, resourceFiles));
    }

}
