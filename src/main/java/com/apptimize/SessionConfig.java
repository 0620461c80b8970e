package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread of its own for the messages that the app's processes exchange.
 */
class SessionConfig {
    private final Handler handler;

    private SessionConfig(Handler handler) {
        this.handler = handler;
    }

    static SessionConfig create() {
        HandlerThread thread = new HandlerThread("sdk-process-messages");
        thread.setDaemon(true);
        thread.start();
        return new SessionConfig(new Handler(thread.getLooper()));
    }

    Handler getHandler() {
        return handler;
    }
}
