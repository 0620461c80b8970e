/*
 * Listener called after experiments are re-evaluated.
 */
package com.apptimize;

/**
 * Told when the tests the user is in may have changed because the experiments were evaluated again.
 */
interface EnrollListener {
    void onEnrollmentChanged();
}
