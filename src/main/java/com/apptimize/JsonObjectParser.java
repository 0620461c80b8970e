package com.apptimize;

import org.json.JSONObject;

final class JsonObjectParser implements Deserializer<JSONObject> {
    @Override
    public JSONObject deserialize(String data) {
        return new JSONObject(data);
    }
}
