/*
 * Tests metadata fetch and event upload against a separate local server process, the HTTP client's
 * branches with a faked connection and set connectivity, checksum equality and base64 decoding.
 * startStub launches the server, takes the base URL from its first output line and points
 * DebugFlags at it. stubRequests probes the server and collects every request line it printed
 * before the probe, and stopStub restores the flags and kills the process. The fetch and upload
 * tests check both the client's ProtocolException log for the named request and that the server
 * saw no request.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Metadata fetch and upload against the stand-in server, and the HTTP client's rules. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The upload test replaces ${server} with the server's URL, so userData names the upload
     * address.
     */
    private static final String METADATA = "{\"version\":1,\"userData\":[\"${server}/upload\"]}";
    private Process stub;
    private BufferedReader stubOut;
    private String stubUrl;

    /** Starts stubs/server/MetadataServer.java on a free loopback port and points the SDK at it. */
    private void startStub() throws Exception {
        stub = TestSdk.startStub("MetadataServer", METADATA);
        stubOut = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String started = stubOut.readLine();
        // The URL runs from the end of the fixed prefix to the first comma of the line.
        stubUrl = started.substring("metadata server on ".length(), started.indexOf(','));
        DebugFlags.useConfigOverride = true;
        DebugFlags.configOverride = stubUrl;
        ShadowLog.clear();
    }

    /** @return the requests the stub printed before a probe of this test's own */
    private List<String> stubRequests() throws IOException {
        HttpURLConnection probe = (HttpURLConnection) new URL(stubUrl + "/probe").openConnection();
        // The server prints the probe like any request, so its GET line marks the end of the lines
        // read before it.
        assertEquals(404, probe.getResponseCode());
        List<String> lines = new ArrayList<>();
        for (String line = stubOut.readLine(); !line.startsWith("GET /probe"); line = stubOut.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    /** @return whether the client logged the named request's failure at the refused (hidden, empty) method name */
    private static boolean stoppedAtMethodName(String request) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ApptimizeHttpClient.tag)) {
            // A match needs a message that begins with the request name and a newline and contains
            // ProtocolException.
            if (item.msg.startsWith(request + "\n") && item.msg.contains("java.net.ProtocolException")) {
                return true;
            }
        }
        return false;
    }

    @After
    public void stopStub() {
        // The override stays on only when the system property is set, so later tests keep their
        // default server.
        DebugFlags.useConfigOverride = System.getProperty(DebugFlags.SERVER_PROPERTY) != null;
        DebugFlags.configOverride = null;
        if (stub != null) {
            stub.destroy();
        }
    }

    @Test
    public void metadataFetchFailsBeforeReachingTheStub() throws Exception {
        startStub();
        TestSdk.start(new ApptimizeOptions());
        Apptimize.metadataFetcher.fetch();
        assertTrue(stoppedAtMethodName("summary"));
        // The failed fetch leaves no config.
        assertNull(Apptimize.engine.getExperimentManager().getLatestConfig());
        assertEquals(new ArrayList<String>(), stubRequests());
    }

    @Test
    public void uploadStopsBeforeReachingTheStubAndKeepsTheEvents() throws Exception {
        startStub();
        TestSdk.start(new ApptimizeOptions());
        ExperimentEngine engine = Apptimize.engine.getExperimentManager();
        Apptimize.track("upload-me");
        // Without metadata (its fetch fails) the engine has no upload address and sends nothing.
        engine.uploadEvents();
        assertFalse(stoppedAtMethodName("upload"));
        // Metadata naming the stub's upload address, handed on as a fetch that succeeded hands it.
        TestSdk.fetched(new JSONObject(METADATA.replace("${server}", stubUrl)));
        assertEquals(Arrays.asList(stubUrl + "/upload"), engine.getLatestConfig().getConfig().getUserData());
        // The stored events go to the uploader, whose request stops at the hidden method name: they stay stored.
        engine.uploadEvents();
        assertTrue(stoppedAtMethodName("upload"));
        // The event is still stored as JSON that carries its name.
        assertTrue(engine.eventQueue.getEvents().toString().contains("\"name\":\"upload-me\""));
        assertEquals(new ArrayList<String>(), stubRequests());
    }

    /** Records how a request ended and whether it opened a connection or read a response. */
    private static final class Outcome<T> implements ResponseCallback<T> {
        String value;

        public void onSuccess(T result, HttpURLConnection connection) {
            value = "success";
        }

        public void onNotModified() {
            value = "not modified";
        }

        public void onFailure() {
            value = "failure";
        }

        public void onSkipped() {
            value = "skipped";
        }
    }

    private static String fetchKeys(String base, ConnectivityChecker connectivity, List<String> calls) {
        // openConnection is overridden to log its calls and return a connection that answers 200
        // without touching the network.
        ApptimizeHttpClient client = new ApptimizeHttpClient(new ServerEndpoints(base), new SecureRandom(),
                new StringPair("model", "1"), "key", null, connectivity) {
            @Override
            public HttpURLConnection openConnection(URL url) {
                calls.add("open " + url);
                return new HttpURLConnection(url) {
                    @Override
                    public int getResponseCode() {
                        calls.add("response");
                        return HTTP_OK;
                    }

                    public void disconnect() {
                        calls.add("disconnect");
                    }

                    public boolean usingProxy() {
                        return false;
                    }

                    public void connect() {
                    }
                };
            }
        };
        Outcome<java.util.Set<String>> outcome = new Outcome<>();
        // The outcome records which callback ended the request.
        client.fetchKeys("Mon, 1 Jan 2024 00:00:00 GMT", outcome);
        return outcome.value;
    }

    @Test
    public void httpClientBranches() {
        Context context = TestSdk.context();
        ConnectivityChecker connectivity = new ConnectivityChecker(context, Manifest.permission.ACCESS_NETWORK_STATE,
                null);
        // No permission to read the network state: online. The request ends as a failure before the response is
        // read, because the request method (hidden, empty) is refused.
        List<String> calls = new ArrayList<>();
        assertEquals("failure", fetchKeys("http://localhost:1/", connectivity, calls));
        // The URL is the base plus apps/key/keys. A disconnect with no "response" shows the
        // failure came before getResponseCode.
        assertEquals(Arrays.asList("open http://localhost:1/apps/key/keys", "disconnect"), calls);
        // Without a server address the request address is malformed: failure, nothing opened.
        calls.clear();
        assertEquals("failure", fetchKeys(null, connectivity, calls));
        // A null base fails before any connection is opened.
        assertEquals(new ArrayList<String>(), calls);
        // Offline (no network, or a disconnected one): skipped, nothing opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        // The checker reports no active network, so the request is skipped before any URL is
        // opened.
        assertEquals("skipped", fetchKeys("http://localhost:1", connectivity, calls));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("skipped", fetchKeys("http://localhost:1", connectivity, calls));
        assertEquals(new ArrayList<String>(), calls);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Connected, the request goes ahead and fails the same way as the first case.
        assertEquals("failure", fetchKeys("http://localhost:1", connectivity, calls));
    }

    @Test
    public void checksumsHashWholeDoublesAsLongsAndIgnoreMapOrder() {
        // 2L matches 2.0, and int 2 matches 2.0f, while 2.5 differs, so whole floating values hash
        // like their integers.
        assertEquals(CryptoUtils.checksum(2L), CryptoUtils.checksum(2.0));
        assertEquals(CryptoUtils.checksum(2), CryptoUtils.checksum(2.0f));
        assertNotEquals(CryptoUtils.checksum(2L), CryptoUtils.checksum(2.5));
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("a", 1.0);
        first.put("b", Arrays.asList(3L, "x"));
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("b", Arrays.asList("x", 3.0));
        second.put("a", 1);
        // {a:1.0, b:[3L,"x"]} and {b:["x",3.0], a:1} match, so key order, list order and
        // whole-number type all drop out.
        assertEquals(CryptoUtils.mapChecksum(first), CryptoUtils.mapChecksum(second));
        assertEquals(CryptoUtils.checksum(first), CryptoUtils.checksum(second));
        second.put("a", 2);
        assertNotEquals(CryptoUtils.mapChecksum(first), CryptoUtils.mapChecksum(second));
        Map<String, Object> swapped = new LinkedHashMap<>();
        swapped.put("1", "a");
        // {"a":"1"} against {"1":"a"}: swapping key and value must change the checksum.
        assertNotEquals(CryptoUtils.mapChecksum(java.util.Collections.singletonMap("a", "1")),
                CryptoUtils.mapChecksum(swapped));
    }

    @Test
    public void base64StreamDecodes() throws IOException {
        // The line break inside the input is skipped.
        assertArrayEquals("hello".getBytes(), Base64Text.decode("aGVs\r\nbG8="));
        assertArrayEquals("hi!".getBytes(), Base64Text.decode("aGkh"));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        // Lengths 0 to 4 of high byte values give no padding, two '=', one '=', none, and two '='
        // again.
        for (int length = 0; length <= 4; length++) {
            byte[] part = Arrays.copyOfRange(all, 250, 250 + length);
            assertArrayEquals(part, Base64Text.decode(Base64Text.encode(part)));
        }
        assertArrayEquals(all, Base64Text.decode(Base64Text.encode(all)));
        // The three inputs hold a character outside the alphabet, have seven characters, and have
        // '=' in the middle. Each must throw IOException.
        for (String bad : new String[]{"aGV*", "aGVsbG8", "a=Vs"}) {
            try {
                Base64Text.decode(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
