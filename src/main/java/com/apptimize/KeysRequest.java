/*
 * Asks the server for the app's key set and turns the JSON object it returns into the set of that
 * object's member names.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * The keys the server knows for the app (the names of the response object); the given time is sent in the
 * conditional-request header, so an unchanged set answers 304.
 */
final class KeysRequest extends ApiRequest<Set<String>> {
    final ApptimizeHttpClient client;

    KeysRequest(ApptimizeHttpClient client, String olderThan) {
        super("keys", client.config.url(client.appKey, "keys"), null, olderThan);
        this.client = client;
    }

    @Override
    Set<String> parseResponse(InputStream in) {
        JSONObject json = client.parseJson(in);
        Set<String> keys = new HashSet<String>();
        // A null parse result yields an empty set, never null, so callers can iterate without a
        // check.
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return keys;
    }
}
