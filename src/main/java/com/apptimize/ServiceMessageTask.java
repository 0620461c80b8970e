/*
 * Routes one service message to a handler of the dispatcher's manager by its what code, 1 through
 * 6, and sends any other code to the dispatcher's handleUnknown. Whether a case stops after its
 * own handler or goes on through the later ones depends on the enabled flag.
 */
package com.apptimize;

import android.os.Message;

class ServiceMessageTask implements Runnable {
    final Message msg;
    final MessageDispatcher dispatcher;

    ServiceMessageTask(MessageDispatcher dispatcher, Message msg) {
        this.dispatcher = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        // The flag is read once, so every case of one run sees the same value even if the field
        // changes in the meantime.
        boolean flag = ApptimizeManager.enabled;

        // With the flag set, each case falls through to the following ones
        switch (msg.what) {
            // For example, what 5 with the flag clear calls handleClearPid and then returns; a
            // code outside 1 to 6 goes straight to handleUnknown.
            case 1:
                dispatcher.manager.sendMessage(msg);
                if (!flag) {
                    return;
                }
            case 2:
                dispatcher.manager.handleRegister(msg);
                if (!flag) {
                    return;
                }
            case 3:
                dispatcher.manager.handleMessage(msg);
                if (!flag) {
                    return;
                }
            case 4:
                dispatcher.manager.handleSetPid(msg);
                if (!flag) {
                    return;
                }
            case 5:
                dispatcher.manager.handleClearPid(msg);
                if (!flag) {
                    return;
                }
            case 6:
                dispatcher.manager.sendPauseAll();
                if (!flag) {
                    return;
                }
            default:
                dispatcher.handleUnknown(msg);
                break;
        }

    }

}
