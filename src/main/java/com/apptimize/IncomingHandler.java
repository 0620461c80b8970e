/*
 * Runs each incoming message on the looper of the given handler and hands it to a new
 * ClientMessageTask. handleUnknown gives a message to the base Handler's default handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;

/**
 * Receives what the service sends to this process and hands it to the client (see ClientMessageTask).
 */
class IncomingHandler extends Handler {
    final RemoteServiceClient client;

    IncomingHandler(RemoteServiceClient client, Handler thread) {
        super(thread.getLooper());
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        new ClientMessageTask(this, msg).run();
    }

    void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
