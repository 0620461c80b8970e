/*
 * Nothing here assigns the field, so it keeps Java's default of 0.
 */
package com.apptimize;

/**
 * Holds the dispatch counter that the Base64 stream consults; it stays 0.
 */
final class Base64Flags {
    static int counter;

    private Base64Flags() {
    }
}
