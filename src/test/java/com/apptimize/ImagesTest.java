/*
 * Tests the SDK's image handling under Robolectric: the image cache's config preparation, the
 * downloader with its disk cache against a local HTTP server, the factory that wraps drawables as
 * entities, and the JSON codec built from the cache's handler. startedCache starts the SDK with
 * default options and takes the cache from the view tracker, so each test that calls it works on
 * the cache that start built. The downloader test goes from network fetch, to disk read, to
 * handler drawable, and back to URI.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /** @return the image cache that setup built and handed to the engine and the view tracker */
    private static ImageCache startedCache() {
        // The next line reads the cache from static state that this start fills, so the start must
        // come first.
        TestSdk.start(new ApptimizeOptions());
        return Apptimize.viewTracker.configProvider;
    }

    @Test
    public void setupImageCachePreparesConfig() throws Exception {
        ImageCache cache = startedCache();
        ConfigPayload config = ConfigRecord.parse(new JSONObject("{\"version\": 1}"), Apptimize.environment);
        AtomicInteger runs = new AtomicInteger();
        // The same counter goes to both paths, and the assertion expects two callback runs in
        // total for a config that holds only a version.
        cache.prepare(config, runs::incrementAndGet);
        cache.prepareFromCache(config, runs::incrementAndGet);
        assertEquals(2, runs.get());
    }

    @Test
    public void downloaderSavesToAndReadsFromDiskCache() throws Exception {
        ImageCache cache = startedCache();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 PNG, so a width of 3 or a height of 2 later shows that this bitmap came back.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the OS pick a free loopback port, which is read back from getAddress when
        // the URI is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request counts as a hit, so the count tells a network fetch from a disk-cache
        // read. A path ending in missing.png gets a 404 with no body (length -1).
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (exchange.getRequestURI().getPath().endsWith("missing.png")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        try {
            File dir = ImageDownloader.getCacheDir(TestSdk.context());
            File stale = new File(dir, "stale.png");
            assertTrue(stale.createNewFile());
            try (FileWriter index = new FileWriter(new File(dir, "image_cache_index"))) {
                // The entry's time is MAX_UNUSED_MILLIS plus one second in the past, with the time
                // and the file name split by a tab, so stale.png is due for removal when the cache
                // is next used.
                index.write((System.currentTimeMillis() - CacheIndex.MAX_UNUSED_MILLIS - 1000) + "\tstale.png\n");
            }
            URI uri = new URI("http://localhost:" + server.getAddress().getPort() + "/img/a.png");
            cache.downloader.fetchAndDeliver(uri, 0);
            // The second fetch of the same URI must not reach the server: the hit count stays at 1
            // because the file is now on disk.
            cache.downloader.fetchAndDeliver(uri, 0);
            assertEquals(1, hits.get());
            assertEquals(3, cache.downloader.readFromDisk(uri).getWidth());
            // Fetching pruned the stale file named in the index written above.
            assertFalse(stale.exists());

            ImageHandler handler = cache.createHandler();
            Drawable loaded = handler.toDrawable(uri);
            assertEquals(2, ((BitmapDrawable) loaded).getBitmap().getHeight());
            // toUri maps a drawable the handler loaded back to its source URI, while a bitmap it
            // never loaded comes out as a PNG data URI.
            assertEquals(uri, handler.toUri(loaded));
            assertTrue(handler.toUri(new BitmapDrawable(null, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
                    .toString().startsWith("data:image/png;base64,"));

            // a failed download delivers nothing and leaves nothing in the disk cache
            URI missing = uri.resolve("missing.png");
            // The 404 still counts as a hit (2 in all), but nothing is stored or delivered for it.
            cache.downloader.fetchAndDeliver(missing, 0);
            assertEquals(2, hits.get());
            assertNull(handler.toDrawable(missing));
            assertNull(cache.downloader.readFromDisk(missing));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void drawableWrapperFactoryKinds() {
        // A null drawable wraps as an EmptyEntity rather than throwing.
        assertTrue(EntityFactory.wrap(null) instanceof EmptyEntity);

        BitmapDrawable bitmap = new BitmapDrawable(TestSdk.context().getResources(),
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // A bitmap drawable comes back as the very same instance.
        assertSame(bitmap, EntityFactory.wrap(bitmap).createDrawable(null));

        ColorDrawable red = new ColorDrawable(Color.RED);
        red.setAlpha(128);
        // The insets 1, 2, 3, 4 around a half-alpha red drawable must come back as the rebuilt
        // drawable's padding, with the same inner colour.
        Drawable inset = EntityFactory.wrap(new InsetDrawable(red, 1, 2, 3, 4)).createDrawable(null);
        Rect padding = new Rect();
        inset.getPadding(padding);
        assertEquals(new Rect(1, 2, 3, 4), padding);
        ColorDrawable color = (ColorDrawable) ((InsetDrawable) inset).getDrawable();
        assertEquals(red.getColor(), color.getColor());

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, red);
        assertTrue(EntityFactory.wrap(states) instanceof StateListEntity);
        try {
            // GradientDrawable has no entity kind, so wrap must throw
            // UnsupportedDrawableException; fail() catches a return.
            EntityFactory.wrap(new GradientDrawable());
            fail();
        } catch (UnsupportedDrawableException expected) {
        }
    }

    /**
     * Drawables to JSON and back through the codec that the image cache builds per image type. The colour's
     * components all go under one hidden key (""), so only the last, the alpha, comes back, as grey.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void drawablesToJsonAndBack() throws Exception {
        ImageCache cache = startedCache();
        CacheFactory<JSONObject, Entity> codec = (CacheFactory<JSONObject, Entity>) EntityCodec.create(
                cache.createHandler());
        // 0x80FF0000 is red with alpha 0x80 = 128. The stored fraction 0.50196... is 128/255, and
        // each of the four channels of the decoded colour is 0x80.
        JSONObject color = codec.encode(EntityFactory.wrap(new ColorDrawable(0x80FF0000)));
        assertEquals("{\"color\":{\"\":0.5019607843137255},\"type\":\"color\",\"alpha\":128}", color.toString());
        assertEquals(0x80808080, ((ColorDrawable) codec.decode(color).createDrawable(null)).getColor());

        // A bitmap goes as a data URI of its PNG; read back, its image is one to fetch (as the cache reads values).
        JSONObject bitmap = codec.encode(EntityFactory.wrap(new BitmapDrawable(null,
                Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888))));
        assertEquals("bitmap", bitmap.getString("type"));
        // Strips the data-URI prefix and decodes the base64 PNG to check that the width of 3
        // survived.
        byte[] png = Base64Text.decode(bitmap.getString("uri").substring("data:image/png;base64,".length()));
        assertEquals(3, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // Read through this provider, the bitmap's data URI ends up as the only entry in getUris.
        ImageResourceProvider toFetch = new ImageResourceProvider(cache);
        CacheFactory<JSONObject, Entity> reader = (CacheFactory<JSONObject, Entity>) EntityCodec.create(toFetch);
        reader.apply(bitmap);
        assertEquals(Arrays.asList(new URI(bitmap.getString("uri"))), toFetch.getUris());
        // Through the view's handler an image not loaded yet is not resolved.
        assertThrows(ImageException.class, () -> codec.decode(bitmap));

        // A state list: a state set and its drawable share the hidden key, the drawable last; reading the set stops.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.RED));
        // The pressed state and its red drawable encode into nested objects under one type of
        // stateList, and decoding that JSON throws.
        JSONObject stateList = codec.encode(EntityFactory.wrap(states));
        assertEquals("{\"\":[{\"\":{\"color\":{\"\":1},\"type\":\"color\"}}],\"type\":\"stateList\"}",
                stateList.toString());
        assertThrows(JSONException.class, () -> codec.decode(stateList));
    }
}
