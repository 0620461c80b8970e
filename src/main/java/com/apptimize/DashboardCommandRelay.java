/*
 * Forwards each dashboard command to the session that the engine exposes, looked up again for
 * every command.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * AppInitTask's receiver of the dashboard's commands: the {@link DashboardConnection} is built before the session, so each
 * command is handed to the session ({@link EventHub}) that init then published through the engine.
 */
final class DashboardCommandRelay {
    final AppInitTask task;

    DashboardCommandRelay(AppInitTask task) {
        this.task = task;
    }

    void onCommand(JSONObject command, Environment env) {
        ApptimizeBridge engine = Apptimize.engine;
        EventHub hub = engine != null ? engine.getSession() : null;
        // Commands that arrive before the engine or its session exists are logged and dropped, not
        // queued.
        if (hub == null) {
            Logger.warn(Apptimize.TAG, "Dashboard command before the session is ready, ignored: " + command);
            return;
        }
        hub.handleCommand(command, env);
    }
}
