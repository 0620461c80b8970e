/*
 * Requests the config of an app key and reads the reply body as JSON through the shared HTTP
 * client.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The config the server serves for an app key (and environment, if given).
 */
final class ConfigRequest extends ApiRequest<JSONObject> {
    final ApptimizeHttpClient client;

    ConfigRequest(ApptimizeHttpClient client, String appKey, String appEnv) {
        // Example: appEnv "beta" appends "?env=" and the encoded name to the config address, while
        // a null appEnv appends nothing.
        super("config", client.config.url(appKey, "config") + (appEnv == null ? "" : "?env=" + encode(appEnv)),
                null, null);
        this.client = client;
    }

    @Override
    JSONObject parseResponse(InputStream in) {
        return client.parseJson(in);
    }
}
