/*
 * Type that cannot be instantiated, since its only constructor is private, so null is the only
 * value it can take.
 */
package com.apptimize;

/**
 * Marker parameter of ActivityQueue's package constructor (stands for the compiler's access tag); always null.
 */
final class ActivityQueueAccessTag {
    private ActivityQueueAccessTag() {
    }
}
