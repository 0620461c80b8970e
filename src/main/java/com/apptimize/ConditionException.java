/*
 * Unchecked, so parsing code can throw it without declaring it.
 */
package com.apptimize;

/**
 * Thrown when a targeting condition can't be parsed.
 */
public class ConditionException extends RuntimeException {
    public ConditionException(String message) {
        super(message);
    }
}
