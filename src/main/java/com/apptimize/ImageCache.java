/*
 * Collects the image URIs referenced by active test variants, loads each one according to its
 * scheme, and keeps the results as Drawables in memory and on disk. filterUris passes the
 * variants' entries through per-scheme codecs into a shared resource provider, which yields the
 * URI list. startFetch then opens a new generation, marks the URIs pending, and hands each one to
 * the activity listener or to the downloader. Loaded bitmaps come back through onBitmapLoaded or
 * handleResponse, which cache them and clear their pending mark. When a generation has nothing
 * left pending, its callbacks are posted on the scheduler and the disk index is committed. Results
 * from older generations are cached but cannot finish a batch.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements Processor, VersionedObject {
    private static final String[] strings = decode(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "");

    /**
     * Gathers URIs while filterUris runs. It is cleared at the start of each call and read back at
     * the end.
     */
    private ImageResourceProvider loaderFactory;
    /**
     * Maps each supported scheme name to one codec, each created from loaderFactory. Its keys are
     * matched against the names of variant entries.
     */
    private Map<String, CacheFactory<?, ?>> loaderByScheme;

    static final String logTag = ImageCache.class.getSimpleName();
    /**
     * Read-only view of the type names, used both to key loaderByScheme and by isSupportedScheme.
     */
    private static final Set<String> supportedSchemes = Collections.unmodifiableSet(new DrawableTypeNames());

    public static boolean debugFlag;
    private final Context context;
    private final ActivityHooks scheduler;
    final Environment options;

    /**
     * In-memory images keyed by URI. A URI found here is skipped by startFetch and counts as
     * cached in isCached.
     */
    Map<URI, Drawable> drawableCache = new HashMap<>();
    /**
     * Reverse lookup from a Drawable to its URI. The weak keys do not keep a drawable alive on
     * their own.
     */
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<>();
    /**
     * URIs of the current generation that are still waiting for a result. The generation completes
     * when this set becomes empty.
     */
    private Set<URI> pendingUris = new HashSet<>();
    /**
     * Remembers the generation in which each listener-served URI was requested, so handleResponse
     * can pass that generation to onBitmapLoaded.
     */
    private Map<URI, Integer> requestGenerations = new HashMap<>();
    /**
     * Increased by each startFetch. onFetchComplete ignores any generation other than this latest
     * one.
     */
    private int generation = 0;
    /**
     * Callbacks by generation. The map is cleared at every startFetch, so only the newest
     * generation's callback remains.
     */
    Map<Integer, List<Runnable>> pendingCallbacks = new ConcurrentHashMap<>();
    ApptimizeLogger resourceLoader;
    SharedObjectRelay fileLoader;
    ActivityTracker listener;
    /**
     * Records and stores fetched images. It is committed when a generation finishes.
     */
    final CacheIndex diskCache = new CacheIndex(this);
    final ImageDownloader downloader;

    // Reverses the XOR masking applied to the string constants.
    private static String[] decode(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ mask(i));
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 99;
            case 1:
                return 81;
            case 2:
                return 53;
            case 3:
                return 92;
            default:
                return 74;
        }
    }

    public static boolean isSupportedScheme(String scheme) {
        return supportedSchemes.contains(scheme);
    }

    /**
     * Parses the string and records the URI in the disk index. A string that cannot be parsed is
     * only logged.
     */
    private void evictUri(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warn(logTag, strings[7], e);
        }
        if (uri != null) {
            diskCache.record(uri);
        }
    }

    private void loadUri(String uriString) {
        // Must run on the thread that the environment detail asserts. Starting a fetch here
        // replaces any generation in progress, and that generation's callbacks are dropped.
        options.getDetail().assertOnThread();
        URI deviceUri = null;
        try {
            deviceUri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warn(logTag, strings[24], e);
        }
        if (deviceUri != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(deviceUri);
            startFetch(uris, new ImageFetchRunnable(this));
        }
    }

    /**
     * The version is fixed at 0, and cancel, start and reset below do nothing.
     */
    @Override
    public long getVersion() {
        return 0;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void start() {
    }

    @Override
    public void reset() {
    }

    public ImageCache(Context context, ActivityHooks scheduler, ExecutorService executor, ConnectivityChecker connectionStatus, Environment options) {
        boolean debug = ImageCache.debugFlag;
        // Keeps the application context rather than the one passed in, so a shorter-lived context
        // is not retained.
        this.context = context.getApplicationContext();
        this.scheduler = scheduler;
        this.options = options;
        // If either reflective lookup fails, the error is logged and any field not yet assigned
        // stays null.
        try {
            fileLoader = new MethodRegistryBuilder(this).addMethod(strings[8], ImageCache.class.getDeclaredMethod("", String.class)).build(options.getOptions());
            resourceLoader = new HookBinder(this).addMethod(strings[9], ImageCache.class.getDeclaredMethod("", String.class)).build(options.getOptions());
        } catch (NoSuchMethodException e) {
            Logger.error(logTag, strings[10], e);
        }
        // The downloader reports results through a UriBitmapForwarder that wraps this cache, and
        // it shares diskCache for disk reads and writes.
        downloader = new ImageDownloader(new UriBitmapForwarder(this), context, executor, connectionStatus, diskCache);
        loaderFactory = new ImageResourceProvider(this);

        loaderByScheme = new HashMap<>();
        for (String scheme : supportedSchemes) {
            loaderByScheme.put(scheme, EntityCodec.create(loaderFactory));
            if (debug) break;
        }
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setListener(ActivityTracker listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private static <S, T extends Entity> void checkType(CacheFactory<S, T> codec, Object data) throws JSONException, ImageException {
        // The codec is applied only when the data is an instance of its type. Any other data
        // throws a JSONException that names the data, which filterUris catches.
        if (codec.getType().isInstance(data)) {
            codec.apply(codec.getType().cast(data));
            if (!ImageCache.debugFlag) return;
        }
        throw new JSONException(strings[6] + data);
    }

    /**
     * Clears the provider, then feeds each typed variant entry whose name has a codec into that
     * codec. It returns whatever URIs the provider collected. A JSON or image error ends the loop,
     * but URIs collected before the error are still returned.
     */
    private synchronized List<URI> filterUris(List<ActiveTest> variantsList) {
        List<BaseKey> events = ActiveTest.getKeys(variantsList);

        loaderFactory.clearUris();
        try {
            for (BaseKey event : events) {
                if (event instanceof TypedValueEntry) {
                    TypedValueEntry imageEvent = (TypedValueEntry) event;
                    if (loaderByScheme.containsKey(imageEvent.getName())) {
                        checkType(loaderByScheme.get(imageEvent.getName()), imageEvent.getValue());
                    }
                }
                if (ImageCache.debugFlag) break;
            }
        } catch (JSONException e) {
            Logger.warn(logTag, strings[18], e);
        } catch (ImageException e) {
            Logger.warn(logTag, strings[17], e);
        }

        return loaderFactory.getUris();
    }

    public void fetchImages(List<ActiveTest> testPlan, Runnable callback) {
        List<URI> uris = filterUris(testPlan);

        // With no URIs, the callback runs at once on the calling thread and no generation starts.
        if (uris.isEmpty()) {
            callback.run();
            if (!ImageCache.debugFlag) return;
        }
        startFetch(uris, callback);
    }

    /**
     * Begins a new generation and drops the pending URIs and callbacks of any earlier one. URIs
     * already in memory are skipped. Because the lock is held throughout, results delivered from
     * other threads wait until the callback is registered. The direct call to onFetchComplete then
     * finishes at once a batch with nothing left pending.
     */
    private synchronized void startFetch(List<URI> imageUris, Runnable callback) {
        generation++;
        pendingUris.clear();
        pendingCallbacks.clear();
        for (URI imageUri : imageUris) {
            if (drawableCache.containsKey(imageUri) && !ImageCache.debugFlag) continue;
            Logger.verbose(logTag, strings[4] + imageUri);
            pendingUris.add(imageUri);
            String scheme = imageUri.getScheme();
            // Each supported scheme is handed to its loader; anything else is reported.
            handled: {
                // Without a listener this scheme cannot be served, so the URI is removed from
                // pending and does not hold up completion. Otherwise its generation is saved for
                // handleResponse.
                if (scheme.equals(strings[3])) {
                    if (listener == null) {
                        pendingUris.remove(imageUri);
                        break handled;
                    }
                    requestGenerations.put(imageUri, generation);
                    listener.requestImage(imageUri);
                    if (!ImageCache.debugFlag) break handled;
                }
                // These two schemes go to the downloader, tagged with the current generation.
                if (scheme.equals(strings[2]) || scheme.equals(strings[5])) {
                    downloader.loadImage(imageUri, generation);
                    if (!ImageCache.debugFlag) break handled;
                }
                // This scheme needs no loading, so it is removed from pending at once.
                if (scheme.equals(strings[0])) {
                    pendingUris.remove(imageUri);
                    if (!ImageCache.debugFlag) break handled;
                }
                // Any other scheme is logged, and its URI stays in pendingUris.
                Logger.info(logTag, strings[1] + imageUri);
            }
            if (ImageCache.debugFlag) break;
        }
        pendingCallbacks.put(generation, new ArrayList<Runnable>());
        pendingCallbacks.get(generation).add(callback);
        onFetchComplete(generation);
    }

    private synchronized void onFetchComplete(int generation) {
        // Example: after startFetch moves to generation 3, a late bitmap from generation 2 is
        // still cached by onBitmapLoaded, but its call here returns early.
        if (generation != this.generation) return;
        if (pendingUris.isEmpty()) {
            scheduler.post(new PendingCallbacksRunnable(this, generation));
            diskCache.commit();
        }
    }

    private synchronized void cacheBitmap(URI uri, Bitmap bmp) {
        // Wraps the bitmap, records it on disk, fills both lookup maps and clears its pending
        // mark. Checking for completion is left to the caller.
        Drawable drawable = new BitmapDrawable(context.getResources(), bmp);
        diskCache.record(uri);
        drawableCache.put(uri, drawable);
        uriByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    /**
     * The generation passed in decides whether this result can finish the current batch.
     */
    final synchronized void onBitmapLoaded(URI uri, Bitmap bmp, int generation) {
        Logger.debug(logTag, strings[19] + uri);
        cacheBitmap(uri, bmp);
        onFetchComplete(generation);
    }

    private byte[] decodeDataUri(String uri) throws IOException {
        // Strings without the required prefix are rejected with IOException. The text after a
        // fixed-length prefix is then Base64-decoded.
        if (!uri.startsWith(strings[20])) {
            throw new IOException(strings[21] + uri);
        }
        return Base64Text.decode(uri.substring(strings[22].length()));
    }

    public void handleResponse(JSONObject jsonObject) {
        try {
            // Every step that can throw runs before diskCache.store, so a malformed response
            // stores and caches nothing.
            byte[] data = this.decodeDataUri(jsonObject.getString(strings[16]));
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            URI imageUri = new URI(jsonObject.getString(strings[12]));
            diskCache.store(imageUri, data);
            // Only URIs requested through the listener complete a load. Others are stored on disk
            // and logged.
            if (requestGenerations.containsKey(imageUri)) {
                this.onBitmapLoaded(imageUri, bmp, requestGenerations.get(imageUri));
                if (!ImageCache.debugFlag) return;
            }
            Logger.debug(logTag, strings[13] + imageUri);
        } catch (JSONException e) {
            Logger.exception(logTag, strings[11], e);
        } catch (IOException e) {
            Logger.exception(logTag, strings[15], e);
        } catch (URISyntaxException e) {
            Logger.exception(logTag, strings[14], e);
        }
    }

    @Override
    public void prepare(ConfigPayload metaData, Runnable completionCallback) {
        // Collects the URIs and fetches those not yet in memory, calling back when the generation
        // finishes.
        fetchImages(metaData.getActiveTests(), completionCallback);
    }

    @Override
    public void prepareFromCache(ConfigPayload metaData, Runnable completionCallback) {
        // Reads from disk only. The first URI missing from disk ends the loop, so later URIs are
        // not loaded, but the callback still runs.
        for (URI uri : filterUris(metaData.getActiveTests())) {
            Bitmap bmp = downloader.readFromDisk(uri);
            if (bmp == null) {
                Logger.info(logTag, String.format(strings[23], uri));
                if (!ImageCache.debugFlag) break;
            }
            cacheBitmap(uri, bmp);
            if (ImageCache.debugFlag) break;
        }
        completionCallback.run();
    }

    public ImageHandler createHandler() {
        // Each call returns a new handler bound to this cache.
        return new ImageHandlerImpl(this);
    }

    /**
     * True when every URI that the variants reference is in memory, and an empty list counts as
     * cached. The filterUris call also resets the provider's collected URIs.
     */
    public synchronized boolean isCached(List<ActiveTest> variantsList) {
        for (URI uri : filterUris(variantsList)) {
            if (!drawableCache.containsKey(uri)) {
                return false;
            }
            if (ImageCache.debugFlag) break;
        }
        return true;
    }

}
