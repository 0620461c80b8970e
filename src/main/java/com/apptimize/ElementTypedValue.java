package com.apptimize;

/**
 * A variable value that names the type of its elements.
 */
interface ElementTypedValue {
    /** @return the element type of a list or map value, null for a scalar */
    String getStringValue();
}
