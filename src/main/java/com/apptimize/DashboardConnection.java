/*
 * Keeps one WebSocket to the dashboard, opened on a daemon thread while running is set.
 * runConnection() opens the socket, publishes it, runs the intro task and blocks reading frames.
 * When a link fails or ends, ended() schedules a reconnect on the shared scheduled executor, with
 * a delay that doubles up to a cap. pause() stops retries and closes the link. Flag and retry
 * fields change only under this object's lock.
 */
package com.apptimize;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard link of developer mode: while {@link EventHub} lets it run, keeps a WebSocket open to the endpoint
 * (reconnecting after a failure with a doubling delay), sends JSON messages as binary frames, and hands every
 * JSON command that arrives to the {@link DashboardCommandRelay}. The task given to {@link #schedule} runs each time the link opens.
 */
final class DashboardConnection implements WebSocketConnection.Listener {
    private static final String TAG = DashboardConnection.class.getSimpleName();
    private static final long MIN_RETRY_MS = 1000L;
    private static final long MAX_RETRY_MS = 60000L;

    private final String endpoint;
    private final DashboardCommandRelay callback;
    private final Environment environment;
    private DashboardIntroTask onConnect;
    /**
     * Volatile so that send() and isConnected() can read it without the lock. It is non-null only
     * while an opened socket is published.
     */
    private volatile WebSocketConnection connection;
    private boolean running;
    /**
     * True while a connect thread is opening a socket, so a second connect() does not start
     * another one.
     */
    private boolean connecting;
    private long retryDelay = MIN_RETRY_MS;
    /**
     * The pending reconnect, of which there is at most one; it is cleared when it fires or on
     * pause().
     */
    private ScheduledFuture<?> retry;

    DashboardConnection(String endpoint, DashboardCommandRelay callback, Environment environment, Context context) {
        this.endpoint = endpoint;
        this.callback = callback;
        this.environment = environment;
    }

    /** Sets the task run on each opening; runs it now if the link is open, else opens the link if {@code start}. */
    synchronized void schedule(DashboardIntroTask task, boolean start) {
        onConnect = task;
        // If the link is already open, the new task runs now on the default pool, because it would
        // otherwise wait for the next opening.
        if (isConnected()) {
            environment.getDetail().execute(ThreadPools.DEFAULT, task);
        } else if (start) {
            resume();
        }
    }

    synchronized void resume() {
        if (!running) {
            running = true;
            connect();
        }
    }

    synchronized void pause() {
        running = false;
        if (retry != null) {
            // cancel(false) lets a reconnect that is already running finish, and connect() then
            // sees running is false and returns.
            retry.cancel(false);
            retry = null;
        }
        closeConnection();
    }

    /** Drops the current connection; while running, a new one follows. */
    synchronized void reset() {
        closeConnection();
    }

    boolean isConnected() {
        WebSocketConnection c = connection;
        return c != null && c.isOpen();
    }

    /** @return the endpoint this link goes to */
    String getDelegate() {
        return endpoint;
    }

    void send(JSONObject message) {
        WebSocketConnection c = connection;
        // Messages sent while disconnected are dropped, not queued, so anything sent before the
        // link opens is lost.
        if (c == null || !c.isOpen()) {
            Logger.debug(TAG, "Not connected to the dashboard, message dropped: " + message);
            return;
        }
        try {
            c.sendBinary(message.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn(TAG, "Sending to the dashboard failed", e);
            c.close();
        }
    }

    @Override
    public void onTextMessage(String message) {
        deliver(message);
    }

    @Override
    public void onBinaryMessage(byte[] data) {
        // Binary frames are decoded as UTF-8 and handled exactly like text frames.
        deliver(new String(data, StandardCharsets.UTF_8));
    }

    @Override
    public void onClose(int status, String reason) {
        Logger.info(TAG, "The dashboard closed the connection: " + status + " " + reason);
        WebSocketConnection c = connection;
        // Closes this side in answer to the peer's close, while the connection field is cleared
        // later by ended().
        if (c != null) {
            c.close();
        }
    }

    private void deliver(String text) {
        JSONObject command;
        try {
            command = new JSONObject(text);
        } catch (JSONException e) {
            Logger.warn(TAG, "Ignored a dashboard message that is not a JSON object", e);
            return;
        }
        try {
            // A failing command is logged so its exception does not escape into the WebSocket
            // listener callback.
            callback.onCommand(command, environment);
        } catch (RuntimeException e) {
            Logger.error(TAG, "Dashboard command failed: " + command, e);
        }
    }

    private synchronized void connect() {
        // Cleared first because this also runs as the scheduled retry, which is no longer pending
        // once it runs.
        retry = null;
        // Guards against duplicate connects, such as a retry racing with resume(), or a call while
        // a socket is open or still opening.
        if (!running || connecting || connection != null) {
            return;
        }
        final URI uri = parseEndpoint();
        if (uri == null) {
            Logger.warn(TAG, "No usable dashboard endpoint: '" + endpoint + "'");
            // A bad endpoint gives up without scheduling a retry, because the same address would
            // fail the same way.
            return;
        }
        connecting = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(uri);
            }
        }, "dashboard-link");
        thread.setDaemon(true);
        thread.start();
    }

    private URI parseEndpoint() {
        try {
            URI uri = new URI(endpoint);
            boolean webSocket = "ws".equalsIgnoreCase(uri.getScheme()) || "wss".equalsIgnoreCase(uri.getScheme());
            return webSocket && uri.getHost() != null ? uri : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private void runConnection(URI uri) {
        WebSocketConnection c = new WebSocketConnection(uri, this);
        try {
            c.connect();
        } catch (IOException e) {
            Logger.debug(TAG, "Could not connect to the dashboard at " + uri + ": " + e);
            // A null argument tells ended() this was a failed attempt, so it clears connecting and
            // schedules the next retry.
            ended(null);
            return;
        }
        DashboardIntroTask task;
        synchronized (this) {
            connecting = false;
            // pause() came while the socket was opening, so the new socket is closed instead of
            // published.
            if (!running) {
                c.close();
                return;
            }
            connection = c;
            // A successful open resets the backoff, so the next failure retries after one second
            // again.
            retryDelay = MIN_RETRY_MS;
            task = onConnect;
        }
        Logger.info(TAG, "Connected to the dashboard at " + uri);
        if (task != null) {
            environment.getDetail().execute(ThreadPools.DEFAULT, task);
        }
        try {
            c.readFrames();
        } catch (Exception e) {
            Logger.debug(TAG, "Dashboard connection ended: " + e);
        }
        c.close();
        ended(c);
    }

    private synchronized void ended(WebSocketConnection c) {
        if (c == null) {
            connecting = false;
        } else if (connection == c) {
            connection = null;
        }
        if (running && connection == null && !connecting && retry == null) {
            retry = AsyncExecutors.scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, retryDelay, TimeUnit.MILLISECONDS);
            // Example: the delays run 1000, 2000, 4000, 8000, 16000 and 32000 ms, then 60000 ms
            // from then on.
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_MS);
        }
    }

    private void closeConnection() {
        WebSocketConnection c = connection;
        // The field is cleared before closing so that send() and isConnected() stop using this
        // socket at once, and ended() then treats it as no longer current.
        connection = null;
        if (c != null) {
            c.close();
        }
    }
}
