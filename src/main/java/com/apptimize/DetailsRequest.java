package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The details of the app's experiments for a user; the custom user id travels in the request header.
 */
final class DetailsRequest extends ApiRequest<JSONObject> {
    final ApptimizeHttpClient client;

    DetailsRequest(ApptimizeHttpClient client, String userId, String customUserId) {
        super("details", client.config.url(client.appKey, "details") + "?user=" + encode(userId), null, customUserId);
        this.client = client;
    }

    @Override
    JSONObject parseResponse(InputStream in) {
        return ApptimizeHttpClient.access$500(client, in);
    }
}
