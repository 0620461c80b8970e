/*
 * Subclasses must implement baseline(); the class declares nothing else.
 */
package com.apptimize;

/**
 * A code-block test: the app subclasses it with a public no-argument method per variant; baseline() runs when no
 * variant applies.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
