/*
 * Adapts the response callback to a blocking call. Only onSuccess stores the connection into the
 * shared AtomicReference; the other outcomes just log and leave the reference untouched.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Keeps the connection of a successful blocking request; the reference stays null on any other outcome.
 */
final class ReferenceCallback implements ResponseCallback<JSONObject> {
    final ApptimizeHttpClient client;
    final AtomicReference<HttpURLConnection> reference;

    ReferenceCallback(ApptimizeHttpClient client, AtomicReference<HttpURLConnection> reference) {
        this.client = client;
        this.reference = reference;
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        // The parsed result is ignored; only the connection is handed back through the reference.
        reference.set(connection);
    }

    @Override
    public void onNotModified() {
        Logger.debug(ApptimizeHttpClient.tag, "blocking request: not modified");
    }

    @Override
    public void onFailure() {
        Logger.debug(ApptimizeHttpClient.tag, "blocking request failed");
    }

    @Override
    public void onSkipped() {
        Logger.debug(ApptimizeHttpClient.tag, "blocking request skipped: offline");
    }
}
