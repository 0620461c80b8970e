/*
 * Puts a value handed back by a settings load into a shared AtomicReference, so the caller can
 * read it once the load returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives a loaded setting into a reference.
 */
final class SettingValueReceiver {
    private final AtomicReference<String> target;

    SettingValueReceiver(AtomicReference<String> target) {
        this.target = target;
    }

    void onValue(String value) {
        target.set(value);
    }
}
