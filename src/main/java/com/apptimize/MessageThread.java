/*
 * Starts a daemon handler thread and wraps a Handler bound to that thread's looper.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread of its own for the messages that the app's processes exchange.
 */
class MessageThread {
    private final Handler handler;

    private MessageThread(Handler handler) {
        this.handler = handler;
    }

    static MessageThread create() {
        HandlerThread thread = new HandlerThread("sdk-process-messages");
        // As a daemon, the thread does not keep the process alive.
        thread.setDaemon(true);
        // The thread must be started before getLooper is called: getLooper returns null for a
        // thread that is not yet alive, and otherwise waits until the looper exists.
        thread.start();
        return new MessageThread(new Handler(thread.getLooper()));
    }

    Handler getHandler() {
        return handler;
    }
}
