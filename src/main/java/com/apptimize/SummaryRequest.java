package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The summary of the app's experiments for a user; the custom user id travels in the request header.
 */
final class SummaryRequest extends ApiRequest<JSONObject> {
    final ApptimizeHttpClient client;

    SummaryRequest(ApptimizeHttpClient client, String userId, String customUserId) {
        super("summary", client.config.url(client.appKey, "summary") + "?user=" + encode(userId), null, customUserId);
        this.client = client;
    }

    @Override
    JSONObject parseResponse(InputStream in) {
        return ApptimizeHttpClient.access$500(client, in);
    }
}
