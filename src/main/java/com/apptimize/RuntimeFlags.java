/*
 * Non-instantiable holder of one mutable static boolean flag.
 */
package com.apptimize;

/**
 * Flag read by {@link ActivityLifecycleTracker}; always false.
 */
final class RuntimeFlags {
    static boolean flipped;

    private RuntimeFlags() {
    }
}
