/*
 * One callback for each dashboard view command. Each receives the command's JSON object, except
 * onReset, which takes no arguments.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Serves the dashboard's view commands that {@link EventHub#handleCommand} hands on: the view tracker's
 * {@link ViewCommandHandler} where method hooks run, else {@link UnsupportedCommandHandler}.
 */
interface CommandHandler {
    void onStateUpdate(JSONObject command);

    void onStateClear(JSONObject command);

    void onDeferredMessage(JSONObject command);

    void onStart(JSONObject command);

    void onQueuedMessage(JSONObject command);

    void onConfig(JSONObject command);

    void onReset();
}
