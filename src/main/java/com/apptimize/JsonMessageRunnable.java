package com.apptimize;

import org.json.JSONObject;

class JsonMessageRunnable implements Runnable {

    final EventForwarder forwarder;
    final JSONObject message;

    JsonMessageRunnable(EventForwarder forwarder, JSONObject message) {
        this.forwarder = forwarder;
        this.message = message;
    }

    @Override
    public void run() {
        this.forwarder.tracker.applyChanges(message);
    }
}
