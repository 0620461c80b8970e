/*
 * Parses a string into a JSONArray; a JSONException for malformed text propagates to the caller.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements Deserializer<JSONArray>
{

    @Override
    public JSONArray deserialize(String in) throws JSONException
    {
        return new JSONArray(in);
    }
    
}
