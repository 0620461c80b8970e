/*
 * Mutable holder, so a thread can change its count in place.
 */
package com.apptimize;

/**
 * One thread's count for a {@link ThreadCounter}.
 */
final class CounterHolder {
    int count;
}
