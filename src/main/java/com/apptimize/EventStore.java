/*
 * Extends an event source with writes: saving and removing keyed string values, saving event
 * objects, and sending JSON events.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Storage interface for values and events.
 */
public interface EventStore extends EventSource {
    void saveValue(String key, String value);

    void removeKey(String key);

    void saveEvents(List<BaseEvent> evs);

    void sendEvents(List<JSONObject> events);
}
