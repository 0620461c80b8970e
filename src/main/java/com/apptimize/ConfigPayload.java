/*
 * A read-only view of a parsed config, handed to processors in prepare and prepareFromCache, with
 * its version, visual tests and result upload addresses.
 */
package com.apptimize;

import java.util.List;

/**
 * Metadata the engine holds: its version, the visual tests it can run, and where results go.
 */
interface ConfigPayload {
    int getVersion();

    /** @return every visual test of the config, whether or not it runs for this user */
    List<ActiveTest> getActiveTests();

    /** @return the addresses results are uploaded to */
    List<String> getUserData();
}
