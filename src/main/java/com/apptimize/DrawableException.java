/*
 * Unchecked failure that carries a message about an unconvertible drawable.
 */
package com.apptimize;

/** A drawable can't be turned into an entity. */
class DrawableException extends RuntimeException {
    DrawableException(String message) {
        super(message);
    }
}
