/*
 * Requests a per-user resource of the app, the experiment details by default. The user id goes in
 * a query parameter, and the custom user id is handed to the base request.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The details of the app's experiments for a user; the custom user id travels in the request header.
 */
class DetailsRequest extends ApiRequest<JSONObject> {
    final ApptimizeHttpClient client;

    DetailsRequest(ApptimizeHttpClient client, String userId, String customUserId) {
        this(client, "details", userId, customUserId);
    }

    /** The request of the given resource of the app for the user. */
    DetailsRequest(ApptimizeHttpClient client, String resource, String userId, String customUserId) {
        // The address is the client's URL for its own app key and the resource, followed by
        // "?user=" and the encoded user id.
        super(resource, client.config.url(client.appKey, resource) + "?user=" + encode(userId), null, customUserId);
        this.client = client;
    }

    @Override
    JSONObject parseResponse(InputStream in) {
        return client.parseJson(in);
    }
}
