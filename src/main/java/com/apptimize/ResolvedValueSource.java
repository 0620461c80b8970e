/*
 * Value source that looks its name up in the snapshot's map of resolved session values, and
 * serializes itself as a "resolved" field holding that name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value named by a key of the session data's resolved values.
 */
class ResolvedValueSource extends ValueSource {
    ResolvedValueSource(String key) {
        super(key);
    }

    static String getKey(ResolvedValueSource source) {
        return source.name;
    }

    @Override
    Object resolve(ExperimentSnapshot ctx) {
        SessionData session = ctx.getConfig();
        // A snapshot without session data yields null instead of throwing, just as a name missing
        // from the map does.
        return session == null ? null : session.getResolvedValues().get(name);
    }

    @Override
    void writeTo(JSONObject json) throws JSONException {
        json.put("resolved", name);
    }
}
