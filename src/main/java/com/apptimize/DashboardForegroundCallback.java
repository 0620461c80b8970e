/*
 * Passes the app's visibility to the hub on every lifecycle change. The first showing of an
 * activity and every later return pass the same value, so the hub need not tell them apart.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Lets the dashboard link run only while the app shows an activity. EventHub's {@code foreground} flag is true
 * while the app is not shown (its state before the first activity, when the link must wait), so an activity
 * coming to the front passes false and the app going to the background passes true.
 */
final class DashboardForegroundCallback implements ActivityCallback {
    private final EventHub hub;

    DashboardForegroundCallback(EventHub hub) {
        this.hub = hub;
    }

    @Override
    public void onFirstForeground(Activity activity) {
        hub.setForeground(false);
    }

    @Override
    public void onReturnToForeground(Activity activity) {
        hub.setForeground(false);
    }

    @Override
    public void onBackground() {
        hub.setForeground(true);
    }
}
