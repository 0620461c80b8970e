/*
 * Unchecked, so configuration code can throw it without declaring it.
 */
package com.apptimize;

/**
 * Thrown when the app's SDK properties are invalid.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
