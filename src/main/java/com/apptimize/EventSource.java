/*
 * Contract for a store of JSON events that can be flushed, closed, counted, listed and looked up
 * by id.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface EventSource {

    void flush();

    void close();

    int size();

    List<JSONObject> getEvents();

    String getString(String uuid);

    JSONObject getFirst();
}
