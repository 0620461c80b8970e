package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Receives the outcome of one request of {@link ApptimizeHttpClient}.
 */
interface ResponseCallback<T> {
    /** The server answered 200 with the parsed body; the connection is disconnected when this returns. */
    void onSuccess(T result, HttpURLConnection connection);

    /** The server answered 304. */
    void onNotModified();

    /** The request failed or the server answered something else. */
    void onFailure();

    /** The request was not sent because the device is offline. */
    void onSkipped();
}
