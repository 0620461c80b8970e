/*
 * Maps each thread pool purpose to its executor; DEFAULT uses the shared thread pool executor in
 * AsyncExecutors.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * The SDK's thread pools, by purpose.
 */
public enum ThreadPools {
    DEFAULT;

    ExecutorService executor() {
        return AsyncExecutors.threadPoolExecutor;
    }
}
