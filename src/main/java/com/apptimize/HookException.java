package com.apptimize;

/**
 * A view property could not be read, converted or written.
 */
class HookException extends Exception {
    HookException(String message) {
        super(message);
    }

    HookException(String message, Throwable cause) {
        super(message, cause);
    }
}
