/*
 * Sends HTTP requests one at a time per client and reports each outcome to a callback. Each fetch
 * and upload method builds a request object and passes it to performRequest. performRequest skips
 * the request when offline, opens a connection, adds common headers and optionally sends a
 * gzip-compressed body. By default it then maps status 304, 200 or anything else to the matching
 * callback. Callbacks run on the calling thread before performRequest returns, so fetchBlocking
 * and upload can read a connection stored by the callback right afterwards.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs HTTP requests and hands their results to callbacks.
 */
public class ApptimizeHttpClient {
    final static String tag = ApptimizeHttpClient.class.getSimpleName();

    final Random random;
    /**
     * Checked before each request; when it reports offline, no connection is opened and onSkipped
     * runs instead.
     */
    final ConnectivityChecker connectivity;

    /**
     * Its value is embedded in the client info header sent with every request.
     */
    final private StringPair endpoints;

    /**
     * Used only to report a request body that compressed to zero bytes.
     */
    private final Environment errorHandler;

    final ServerEndpoints config;
    final String appKey;

    // Selects the alternate response handling when non-zero.
    public static int flag;

    /**
     * Filled once in the static block below, before any method reads the table by index for header
     * names, methods and log text.
     */
    private static final String[] strings = new String[24];

    static {
        for (int n = 0; n < strings.length; n++) {
            strings[n] = decode("");
        }
    }

    public ApptimizeHttpClient(ServerEndpoints config, Random random, StringPair endpoints,
                               String appKey, Environment errorHandler,
                               ConnectivityChecker connectivity) {
        this.config = config;
        this.random = random;
        this.endpoints = endpoints;
        this.appKey = appKey;
        this.errorHandler = errorHandler;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream and decodes it with the charset named in the table. Malformed JSON is
     * logged and yields null. A read error escapes unchecked, and during performRequest it still
     * lands in that method's IOException handler, which calls onFailure.
     */
    JSONObject parseJson(InputStream in) {
        try {
            JSONObject json = null;
            try {
                String data = new String(CryptoUtils.readStream(in), strings[22]);
                json = new JSONObject(data);
            } catch (JSONException e) {
                Logger.debug(tag, strings[23], e);
            }
            return json;
        } catch (IOException e) {
            // The throw keyword is there for the compiler: sneakyThrow throws by itself, but
            // writing throw marks this path as ending, so no return value is needed.
            throw sneakyThrow(e);
        }
    }

    private void applyHeaders(HttpURLConnection conn, String headerValue) {
        // Built as prefix, endpoint value, separator and platform info, in that order.
        String clientInfo =
                strings[13] + endpoints.value + strings[20] + ExceptionUtils.getPlatformInfo();

        conn.setRequestProperty(strings[17], clientInfo);
        conn.setRequestProperty(strings[14], appKey);
        conn.setRequestProperty(strings[16], strings[15]);
        conn.setRequestProperty(strings[19], strings[18]);
        // The optional header is left out entirely when the request carries no value, as with
        // upload, which passes null.
        if (headerValue != null) {
            conn.setRequestProperty(strings[21], headerValue);
        }
    }

    /**
     * Synchronized on the client, as are the public request methods, so requests from different
     * threads never overlap. Those methods already hold the lock when they call in, which works
     * because Java monitors are reentrant.
     */
    private synchronized <T> void performRequest(ApiRequest<T> request, ResponseCallback<T> callback) {
        // The flag is read once, so a change during the request does not alter which branches run.
        // With 0, a 304 or a 200 ends the method right after its callback.
        int mode = flag;
        if (connectivity.isOffline()) {
            callback.onSkipped();
            return;
        }

        Logger.debug(tag, strings[5] + request.name + strings[1] + request.url);

        // Declared outside the try so the finally block can disconnect it when a later step
        // throws.
        HttpURLConnection conn = null;
        try {
            // openConnection rethrows I/O errors unchecked, but they still reach the IOException
            // handler below because the thrown object is an IOException.
            conn = openConnection(new URL(request.url));
            applyHeaders(conn, request.headerValue);

            conn.setRequestMethod(strings[7]);

            // A request body switches the request to the upload method
            if (request.body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod(strings[6]);
                conn.setRequestProperty(strings[10], strings[11]);

                // The body is fully written and the stream closed before the status is read, since
                // asking for the response code sends the request.
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                byte[] bodyBytes = CryptoUtils.gzip(request.body);
                // A zero-length result is reported, but the request still goes out with the empty
                // body.
                if (bodyBytes.length == 0) {
                    errorHandler.getErrorReporter().report(ErrorCode.EMPTY_REQUEST_BODY);
                }
                out.write(bodyBytes);
                out.flush();
                out.close();
            }

            int status = conn.getResponseCode();

            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.info(tag, strings[8] + request.name);
                callback.onNotModified();
                if (mode == 0) {
                    return;
                }
            }
            // The body is buffered and parsed by the request's own parseResponse; the parsed value
            // and the still-open connection go to onSuccess.
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                callback.onSuccess(request.parseResponse(in), conn);
                if (mode == 0) {
                    return;
                }
            }
            // In the default mode this is reached for any status other than 304 and 200, for
            // example 404 or 500, which logs the code and reports failure.
            Logger.warn(tag, strings[0] + request.name + strings[12] + status);
            callback.onFailure();

        } catch (MalformedURLException e) {
            Logger.error(tag, strings[2] + request.name + strings[9], e);
            callback.onFailure();
        } catch (IOException e) {
            Logger.error(tag, strings[3] + request.name + strings[4], e);
            callback.onFailure();
        } finally {
            // Disconnecting runs after the callback has returned, so a callback must read anything
            // it needs from the connection before returning.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public HttpURLConnection openConnection(URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized HttpURLConnection fetchBlocking(final String appKey, final String appEnv)
    {
        // The appKey argument goes into the request object, while the header still carries the
        // field set in the constructor. The reference starts null, so the result is null unless
        // the callback stored a connection during the call.
        final AtomicReference<HttpURLConnection> conn_ref =
                new AtomicReference<HttpURLConnection>();

        performRequest(
                new ConfigRequest(this, appKey, appEnv), new ReferenceCallback (this, conn_ref));

        // deref result
        return conn_ref.get();
    }

    /** Sends the body to the address with the upload method; returns the connection when the server took it. */
    public synchronized HttpURLConnection upload(final String url, final String body) {
        final AtomicReference<HttpURLConnection> conn_ref = new AtomicReference<HttpURLConnection>();
        // The null header value leaves out the optional header, and parsing through parseJson can
        // hand a null JSON value to the callback.
        performRequest(new ApiRequest<JSONObject>("upload", url, body, null) {
            @Override
            JSONObject parseResponse(InputStream in) {
                return parseJson(in);
            }
        }, new ReferenceCallback(this, conn_ref));
        return conn_ref.get();
    }

    /**
     * These three methods delegate directly; the caller's callback receives the outcome before the
     * method returns.
     */
    public synchronized void fetchKeys(String olderThan, ResponseCallback<Set<String>> callback) {
        performRequest(new KeysRequest(this, olderThan), callback);
    }

    public synchronized void fetchDetails(String userId, String customUserId,
                                          ResponseCallback<JSONObject> callback) {
        performRequest(new DetailsRequest(this, userId, customUserId), callback);
    }

    public synchronized void fetchSummary(String userId, String customUserId,
                             ResponseCallback<JSONObject> callback) {
        performRequest(new SummaryRequest(this, userId, customUserId), callback);
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        // Each character is XORed with a mask chosen by its position modulo 5, so position 7 uses
        // the case-2 mask. Interning lets equal strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 42;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original exception object is
        // thrown unchanged. The RuntimeException return type only lets callers write throw in
        // front of the call.
        throw (T) thrown;
    }

}
