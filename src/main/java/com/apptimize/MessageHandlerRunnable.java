/*
 * Task that sends one Android Message through the client's sendWithRetry on whatever thread runs
 * it.
 */
package com.apptimize;

import android.os.Message;

class MessageHandlerRunnable implements Runnable {

    final RemoteServiceClient client;
    final Message msg;

    MessageHandlerRunnable(RemoteServiceClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        client.sendWithRetry(this.msg);
    }
}
