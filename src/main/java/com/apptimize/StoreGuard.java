/*
 * Both calls can throw IOException, so a caller that opened should close in a finally block.
 */
package com.apptimize;

import java.io.IOException;

/**
 * Guards the state that the app's processes share: open() before touching it, close() after.
 */
interface StoreGuard {
    void open() throws IOException;

    void close() throws IOException;
}
