/*
 * Implements every command callback by logging and sending the event hub a JSON reply of the form
 * {"unsupported": name, "app": package name}; the command bodies are ignored. Callback names map
 * to the dashboard's command names: for example, onDeferredMessage reports applyChanges and
 * onQueuedMessage reports applyExperiment. Reset sends nothing and only logs.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the dashboard's view commands where the view tools can't run (no method hooks): each one is answered
 * with an "unsupported" reply that names the command and the app.
 */
final class UnsupportedCommandHandler implements CommandHandler {
    private static final String TAG = UnsupportedCommandHandler.class.getSimpleName();
    private final EventHub hub;
    private final Context context;

    UnsupportedCommandHandler(EventHub hub, Context context) {
        this.hub = hub;
        this.context = context;
    }

    @Override
    public void onStateUpdate(JSONObject command) {
        unsupported("stateUpdate");
    }

    @Override
    public void onStateClear(JSONObject command) {
        unsupported("stateClear");
    }

    @Override
    public void onDeferredMessage(JSONObject command) {
        unsupported("applyChanges");
    }

    @Override
    public void onStart(JSONObject command) {
        unsupported("startTracking");
    }

    @Override
    public void onQueuedMessage(JSONObject command) {
        unsupported("applyExperiment");
    }

    @Override
    public void onConfig(JSONObject command) {
        unsupported("config");
    }

    @Override
    public void onReset() {
        Logger.debug(TAG, "No view tools running; nothing to reset");
    }

    /**
     * Builds and sends the reply; a JSONException while building it is logged and nothing is sent,
     * so no caller ever sees the exception.
     */
    private void unsupported(String command) {
        Logger.info(TAG, "View tools are not available on this device: " + command);
        try {
            JSONObject reply = new JSONObject();
            reply.put("unsupported", command);
            reply.put("app", context.getPackageName());
            hub.sendMessage(reply);
        } catch (JSONException e) {
            Logger.error(TAG, "Could not build the reply", e);
        }
    }
}
