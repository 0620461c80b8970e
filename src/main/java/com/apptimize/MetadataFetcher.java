/*
 * Pulls the user's metadata from the server again and again and feeds the parsed record into the
 * experiment engine. create builds the fetcher and schedules sync on a fixed delay; sync moves the
 * request to a thread pool, and fetch gives this object to the HTTP client as its callback. Every
 * callback path, and the shortcut for a disabled session, ends in fetched. fetched counts the
 * optional latch down, so a waiter is released however the first fetch ends.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the app's metadata (the summary for this user) from the server and hands it to the engine: at start,
 * on every poll interval (the app's properties may set it) and when asked ({@link #sync()}). The latch is
 * counted down when the first fetch has ended, whatever its outcome.
 */
final class MetadataFetcher implements ResponseCallback<JSONObject> {
    private static final String TAG = MetadataFetcher.class.getSimpleName();
    /**
     * Ten minutes is 10 × 60 × 1000 = 600000 ms; the developer interval is 60000 ms.
     */
    static final long DEFAULT_POLL_INTERVAL_MS = 10 * 60 * 1000L;
    static final long DEVELOPER_POLL_INTERVAL_MS = 60 * 1000L;

    private final ApptimizeHttpClient client;
    private final ExperimentEngine engine;
    private final CountDownLatch firstFetch;
    private final SessionLogger sessionLogger;
    private final SupplierCallback<String> customUserId;
    private final Environment env;

    private MetadataFetcher(ApptimizeHttpClient client, ExperimentEngine engine, CountDownLatch firstFetch,
                               SessionLogger sessionLogger, SupplierCallback<String> customUserId,
                               Environment env) {
        this.client = client;
        this.engine = engine;
        this.firstFetch = firstFetch;
        this.sessionLogger = sessionLogger;
        this.customUserId = customUserId;
        this.env = env;
    }

    /**
     * @param firstFetch   counted down when the first fetch has ended (may be null)
     * @param customUserId the app's own id of the user, sent with each fetch (may be null)
     * @param debuggable   developer mode: polls every minute unless the properties set an interval
     */
    static MetadataFetcher create(ApptimizeHttpClient client, ExperimentEngine engine, Properties properties,
                                     CountDownLatch firstFetch, SessionLogger sessionLogger,
                                     SupplierCallback<String> customUserId, SessionInfo sessionInfo,
                                     Environment env, boolean debuggable) {
        final MetadataFetcher manager =
                new MetadataFetcher(client, engine, firstFetch, sessionLogger, customUserId, env);
        Long interval = ApptimizeBridge.getPollIntervalMs(properties);
        // An interval from the properties wins. Otherwise a debuggable app polls every 60000 ms
        // and any other app every 600000 ms.
        long period = interval != null ? interval
                : debuggable ? DEVELOPER_POLL_INTERVAL_MS : DEFAULT_POLL_INTERVAL_MS;
        // An initial delay of 0 runs the first sync at once. The scheduled task only hands the
        // fetch to the pool, so the delay counts from that hand-off and not from the end of the
        // fetch.
        AsyncExecutors.scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                manager.sync();
            }
        }, 0, period, TimeUnit.MILLISECONDS);
        return manager;
    }

    /** Fetches the metadata in the background. */
    public void sync() {
        AsyncExecutors.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    void fetch() {
        // A disabled session sends nothing but still counts the latch down, so whoever waits on
        // the first fetch is not kept waiting.
        if (sessionLogger != null && sessionLogger.isDisabled()) {
            fetched();
            return;
        }
        // The custom id is read again on each fetch; the client answers through one of the four
        // callbacks below.
        client.fetchSummary(engine.getLabel(), customUserId == null ? null : customUserId.invoke(), this);
    }

    @Override
    public void onSuccess(JSONObject metadata, HttpURLConnection connection) {
        try {
            ConfigRecord record = ConfigRecord.parse(metadata, env);
            // A missing ETag is passed on as an empty string.
            String etag = connection.getHeaderField("ETag");
            engine.trackEvent(record, etag != null ? etag : "", connection.getURL().toString());
        } catch (JSONException | ConditionException e) {
            Logger.warn(TAG, "The fetched metadata can't be used", e);
            env.getErrorReporter().report(DeviceFeature.DEFAULT, e);
        } finally {
            fetched();
        }
    }

    @Override
    public void onNotModified() {
        fetched();
    }

    @Override
    public void onFailure() {
        Logger.debug(TAG, "Metadata fetch failed");
        fetched();
    }

    @Override
    public void onSkipped() {
        Logger.debug(TAG, "Metadata fetch skipped: offline");
        fetched();
    }

    private void fetched() {
        // The latch is null when no one waits. countDown on a latch already at zero does nothing,
        // so later fetches leave it as it is.
        if (firstFetch != null) {
            firstFetch.countDown();
        }
    }
}
