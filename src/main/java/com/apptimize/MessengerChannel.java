/*
 * MessageEndpoint whose only working part is a Messenger created on first request. Sending,
 * handling and events are all ignored.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerChannel extends MessageEndpoint {
    private Messenger messenger = null;

    @Override
    public Messenger getMessenger() {
        // Created lazily on first use
        if (messenger == null) {
            // A Handler made with no Looper argument binds to the calling thread's Looper, so the
            // first call must come from a thread that has one.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void sendMessage(Message message) {
        /* Do nothing */
    }

    @Override
    public void handleMessage(Message msg) {
        /* Do nothing */
    }

    @Override
    public void sendEvent(String eventName, long timestamp) {
        /* Do nothing */
    }
}
