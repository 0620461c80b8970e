/*
 * Runnable that carries a token, an HTTP client, an Android context, the environment and a shared
 * AtomicBoolean. When run, it performs no check itself; it builds a TokenValidationTask from
 * itself and passes it to ExecutorFactory.execute on the DEFAULT queue under a fixed label. The
 * validation task reads its inputs from these final fields.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands the token check over to the executor; the result lands in checkPassed.
 */
/* package */ final class TokenCheckTask implements Runnable {

    /**
     * Decoded once at class load and reused as the label for every execute call.
     */
    private static final String label = decode("");
    final String token;
    final ApptimizeHttpClient apiClient;
    final Context context;
    final Environment environment;
    /**
     * Shared with the creator; as an AtomicBoolean, a value written on another thread is seen here
     * without extra locking.
     */
    final AtomicBoolean checkPassed;

    TokenCheckTask(
            final String token,
            final ApptimizeHttpClient apiClient,
            final Context context,
            final Environment environment,
            final AtomicBoolean checkPassed) {
        this.token = token;
        this.apiClient = apiClient;
        this.context = context;
        this.environment = environment;
        this.checkPassed = checkPassed;
    }

    @Override
    public void run() {
        // Passes this task's fields on through TokenValidationTask, so the fields must be set
        // before run is called, and the constructor guarantees that.
        ExecutorFactory.execute(TaskQueue.DEFAULT, new TokenValidationTask(this), label);
    }

    // Reverses the XOR masking applied to the embedded strings
    private static String decode(String encoded) {
        // Uses the same five-position XOR scheme as the other classes, with its own mask values.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 71;
                    break;
                case 3:
                    mask = 71;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
