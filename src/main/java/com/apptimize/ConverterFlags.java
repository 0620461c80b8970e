/*
 * One static switch, false by default, shared by the drawable converters.
 */
package com.apptimize;

/** Junk flag read by the drawable converters; always false. */
class ConverterFlags {
    static boolean enabled;
}
