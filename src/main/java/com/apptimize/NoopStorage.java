package com.apptimize;

/**
 * The store guard of a single process: nothing to exclude.
 */
class NoopStorage implements Storage {

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
