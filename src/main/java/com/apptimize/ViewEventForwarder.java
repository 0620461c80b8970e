/*
 * Adapter that lets an ActivityViewTracker receive view events. onViewEvent binds the event
 * together with its view, and onEvent, which carries no view, unbinds by the event alone.
 */
package com.apptimize;

import android.view.View;

/**
 * Forwards view event callbacks to an ActivityViewTracker.
 */
/* package */ class ViewEventForwarder  implements ViewEventListener {
    final ActivityViewTracker tracker;

    ViewEventForwarder(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onViewEvent(UiEvent info, View context) {
        tracker.bindView(info, context);
    }

    @Override
    public void onEvent(UiEvent info) {
        tracker.unbindView(info);
    }
}
