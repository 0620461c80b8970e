/*
 * Categories that callers pass to the error reporter along with a failure.
 */
package com.apptimize;

/**
 * Device and runtime features the SDK records or schedules work for.
 */
public enum DeviceFeature {
    DEBUG_CERTIFICATE,
    DEFAULT,
    PROPERTY_LOOKUP_FAILED,
    VALUE_SYNC
}
