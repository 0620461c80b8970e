/*
 * Satisfies StoreGuard with an open and a close that do nothing.
 */
package com.apptimize;

/**
 * The store guard of a single process: nothing to exclude.
 */
class NoopStoreGuard implements StoreGuard {

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
