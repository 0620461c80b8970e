/*
 * A checked exception with a message-only constructor and a message-plus-cause constructor, thrown
 * by Property and PropertyValueConverter.
 */
package com.apptimize;

/**
 * A view property could not be read, converted or written.
 */
class PropertyException extends Exception {
    PropertyException(String message) {
        super(message);
    }

    PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
