/*
 * Gathers this launch's session facts and turns them, on each getSessionData call, into a new
 * SessionData for targeting. The config version and the variant choices are replaced by
 * setConfigVersion and record. Every method is synchronized, so a snapshot never mixes an old
 * variant map with a new version.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This launch's session: its id (a fixed one when the app's properties give one), when it started, the config
 * version being applied and the variant chosen for each experiment by the latest evaluation. Targeting reads
 * these as the session data's resolved values.
 */
class SessionInfo {
    static final String SESSION_ID = "session_id";
    static final String SESSION_START = "session_start";
    static final String CONFIG_VERSION = "config_version";
    static final String VARIANT_PREFIX = "variant.";

    private final String sessionId;
    private final long startTime = System.currentTimeMillis();
    private int configVersion;
    private Map<Long, Long> variants = new HashMap<Long, Long>();

    SessionInfo(Environment env, String override) {
        // A non-null override becomes the id as given. Otherwise each instance gets a new random
        // UUID.
        this.sessionId = override != null ? override : UUID.randomUUID().toString();
    }

    /**
     * Builds a fresh map on every call. For example, variants {12=34} with version 3 give
     * session_id, session_start, config_version=3 and "variant.12"=34.
     */
    synchronized SessionData getSessionData() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(SESSION_ID, sessionId);
        values.put(SESSION_START, startTime);
        // The config version is 0 until setConfigVersion is first called.
        values.put(CONFIG_VERSION, configVersion);
        for (Map.Entry<Long, Long> entry : variants.entrySet()) {
            values.put(VARIANT_PREFIX + entry.getKey(), entry.getValue());
        }
        return new SessionData(values);
    }

    /** Keeps the latest evaluation's choices: experiment id to variant id. */
    synchronized void record(Map<Long, Long> changes) {
        // This replaces the map rather than merging into it, so an experiment that is absent from
        // the latest evaluation loses its variant key. The copy keeps later changes to the
        // caller's map out.
        variants = new HashMap<Long, Long>(changes);
    }

    synchronized void setConfigVersion(int version) {
        this.configVersion = version;
    }
}
