/*
 * Runnable that does a blocking config fetch with the token and stores in the shared checkPassed
 * flag whether a connection came back.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Checks a pairing token with the server: it passes when the server serves a config for it.
 */
final class TokenValidationTask implements Runnable {
    final TokenCheckTask task;

    TokenValidationTask(TokenCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        HttpURLConnection connection = task.apiClient.fetchBlocking(task.token, null);
        task.checkPassed.set(connection != null);
    }
}
