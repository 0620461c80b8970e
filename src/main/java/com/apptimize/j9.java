package com.apptimize;

/**
 * Marker type of the package constructors that stand for private builder constructors.
 */
final class j9 {
    private j9() {
    }
}
