/*
 * Event kinds, each with a wire key and a metric-name prefix; fromKey maps keys back to kinds.
 */
package com.apptimize;

/**
 * The kind of a tracked event: its key on the wire and the prefix of the metric it counts.
 */
public enum EventPayload {
    METRIC("metric", ""),
    INTERNAL("internal", "internal."),
    LIFECYCLE("lifecycle", "lifecycle."),
    VIEW("view", "view."),
    ACTION("action", "action.");

    private final String key;
    private final String prefix;

    EventPayload(String key, String prefix) {
        this.key = key;
        this.prefix = prefix;
    }

    public String getKey() {
        return key;
    }

    public String getV3Prefix() {
        return prefix;
    }

    /** @return the kind with the given key, or null */
    static EventPayload fromKey(String key) {
        for (EventPayload payload : values()) {
            if (payload.key.equals(key)) {
                return payload;
            }
        }
        return null;
    }
}
