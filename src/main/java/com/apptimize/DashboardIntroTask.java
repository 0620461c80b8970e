/*
 * Greets the dashboard each time the link opens. It builds a hello JSON message with the app key
 * and the two device fields, sends it through the hub's transport, then has the hub send its
 * variables.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each time the dashboard link opens: introduces this app and device to the dashboard, then lists the app's
 * variables.
 */
final class DashboardIntroTask implements Runnable {
    private static final String TAG = DashboardIntroTask.class.getSimpleName();
    private final EventHub hub;

    DashboardIntroTask(EventHub hub) {
        this.hub = hub;
    }

    @Override
    public void run() {
        JSONObject hello = new JSONObject();
        try {
            hello.put("type", "hello");
            hello.put("appKey", hub.appKey);
            // EventHub's "name" holds the device id and its "deviceId" the device name (AppInitTask's order)
            hello.put("deviceId", hub.name);
            hello.put("deviceName", hub.deviceId);
        } catch (JSONException e) {
            Logger.error(TAG, "Could not build the dashboard greeting", e);
            // If the greeting cannot be built, nothing is sent, not even the variables, so the
            // dashboard never gets variables without a hello.
            return;
        }
        hub.transport.send(hello);
        hub.sendVariables();
    }
}
