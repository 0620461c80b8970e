/*
 * Defers applying one JSON message to the forwarder's tracker until some thread runs this task;
 * both fields are fixed at construction.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonMessageRunnable implements Runnable {

    final ViewCommandHandler forwarder;
    final JSONObject message;

    JsonMessageRunnable(ViewCommandHandler forwarder, JSONObject message) {
        this.forwarder = forwarder;
        this.message = message;
    }

    @Override
    public void run() {
        this.forwarder.tracker.applyChanges(message);
    }
}
