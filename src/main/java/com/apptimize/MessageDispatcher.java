/*
 * Handler on the given thread's looper. It turns each incoming message into a ServiceMessageTask
 * and runs the task at once on that thread, on behalf of the broadcaster.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;

/**
 * Receives, in the service's process, what the other processes send to the service and hands it to the
 * broadcaster (see ServiceMessageTask).
 */
class MessageDispatcher extends Handler {
    final ProcessBroadcaster manager;

    MessageDispatcher(ProcessBroadcaster manager, Handler thread) {
        super(thread.getLooper());
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        new ServiceMessageTask(this, msg).run();
    }

    /**
     * Gives a message the task does not handle to Handler's default handling.
     */
    void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
