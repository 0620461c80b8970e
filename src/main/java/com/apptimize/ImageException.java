/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

/** An image or drawable can't be converted or loaded. */
class ImageException extends Exception {
    ImageException(String message) {
        super(message);
    }
}
