/*
 * Static switches read once from JVM system properties when the class loads; only configOverride
 * waits for loadConfigOverride().
 */
package com.apptimize;

/**
 * Switches for development and test runs, read from system properties:
 * {@code sdk.server.url} points the metadata and upload requests at another server (e.g. http://127.0.0.1:8080),
 * {@code sdk.dashboard.url} the dashboard connection, {@code sdk.developerMode.disabled} turns developer mode off,
 * {@code sdk.debug} turns on the extra checks.
 */
final class DebugFlags {
    static final String SERVER_PROPERTY = "sdk.server.url";
    static final String DASHBOARD_PROPERTY = "sdk.dashboard.url";

    /** Extra serialisation checks (CryptoUtils). */
    static boolean enabled = Boolean.getBoolean("sdk.debug");
    /** Extra caller checks (ViewTracker). */
    static boolean verbose = enabled;
    static boolean developerModeDisabled = Boolean.getBoolean("sdk.developerMode.disabled");
    /** Base address of the dashboard connection, or null for the built-in one. */
    static String endpointOverride = System.getProperty(DASHBOARD_PROPERTY);
    /** Whether the request addresses come from {@link #configOverride}. */
    static Boolean useConfigOverride = System.getProperty(SERVER_PROPERTY) != null;
    /** Base address of the metadata and upload requests; loaded by {@link #loadConfigOverride()}. */
    static String configOverride;

    private DebugFlags() {
    }

    static void loadConfigOverride() {
        configOverride = System.getProperty(SERVER_PROPERTY);
    }
}
