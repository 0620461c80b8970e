package com.apptimize;

import org.json.JSONArray;

final class JsonArrayParser implements Deserializer<JSONArray>
{

    @Override
    public JSONArray parse(String in)
    {
        return new JSONArray(in);
    }
    
}
