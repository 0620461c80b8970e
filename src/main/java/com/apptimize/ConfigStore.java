/*
 * Gives the engine the settings of one SDK instance.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the SDK instance that the engine reads.
 */
public class ConfigStore {
    /** @return the test ids a user keeps when reset: none, a reset user starts over */
    public Set<Long> getResetTestIds() {
        // A fresh empty set on every call, so a caller may add to it without touching shared
        // state.
        return new HashSet<Long>();
    }
}
