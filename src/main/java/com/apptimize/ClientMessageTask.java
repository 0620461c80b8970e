/*
 * Runs one client message on the handler's client. By its what code it applies a change, a result
 * or a start, sends a listener notification, or shuts down, and unknown codes go to handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class ClientMessageTask implements Runnable {

    final IncomingHandler handler;
    final Message msg;

    ClientMessageTask(IncomingHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Read once, so every case in this run sees the same value.
        boolean flag = ApptimizeManager.enabled;
        // Cases fall through to the next one only while the flag is set.
        switch (msg.what) {
            // With the flag set, entering at case 1 also runs every later case, down to
            // handleUnknown.
            case 1: {
                handler.client.handleChange(msg);
                if (!flag) {
                    return;
                }
            }
            case 2: {
                handler.client.handleResult(msg);
                if (!flag) {
                    return;
                }
            }
            case 4: {
                handler.client.onStart();
                if (!flag) {
                    return;
                }
            }
            case 3: {
                // Without a listener the run ends here, even with the flag set.
                if (handler.client.listener == null) {
                    return;
                }
                // A nonzero arg1 sends notifyOn; a zero arg1 sends only notifyOff.
                if (msg.arg1 != 0) {
                    handler.client.listener.notifyOn();
                    if (!flag) {
                        return;
                    }
                }
                handler.client.listener.notifyOff();
                if (!flag) {
                    return;
                }
            }
            case 5: {
                // Marks the client closed before calling Apptimize.disable.
                handler.client.closed = true;
                Apptimize.disable();
                if (!flag) {
                    return;
                }
            }
            default: {
                handler.handleUnknown(msg);
            }
        }
    }
}
