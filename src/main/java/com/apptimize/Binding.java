/*
 * Implementations supply the target through getTarget; nothing else is required.
 */
package com.apptimize;

/**
 * An entry of a view's resolved state that names a target to tell whenever the state is applied.
 */
interface Binding {
    String getTarget();
}
