/*
 * Has only a private constructor, so outside code can pass only null as this type.
 */
package com.apptimize;

/**
 * Marker type of the package constructors that stand for private builder constructors.
 */
final class BuilderAccessTag {
    private BuilderAccessTag() {
    }
}
