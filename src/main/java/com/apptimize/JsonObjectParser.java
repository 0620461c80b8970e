/*
 * Parses JSON text into an org.json JSONObject; malformed input propagates JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements Deserializer<JSONObject> {
    @Override
    public JSONObject deserialize(String data) throws JSONException {
        return new JSONObject(data);
    }
}
