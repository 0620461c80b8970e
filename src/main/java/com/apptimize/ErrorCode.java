/*
 * Error names that are sent as the code attribute of the sdk_error event.
 */
package com.apptimize;

/**
 * Error conditions the SDK reports about itself.
 */
public enum ErrorCode {
    CRASH_REPORTED,
    EMPTY_REQUEST_BODY,
    MISMATCH,
    MULTIPROCESS_MODE_NOT_ENABLED,
    NOT_SERVICE_PROCESS,
    STORE_ACCESS_FAILED,
    TYPE_MISMATCH
}
