/*
 * Android calls onServiceConnected with the service's binder, which is wrapped in a Messenger and
 * stored on the client before sendHandshake runs; onServiceDisconnected, called when the
 * connection is lost rather than on unbind, hands cleanup to resetConnection.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Keeps the client's messenger to the service: set and introduced on connection, dropped on disconnection.
 */
class BindingCallback implements ServiceConnection {
    private final RemoteServiceClient client;

    BindingCallback(RemoteServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.serviceMessenger = new Messenger(service);
        client.sendHandshake();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.resetConnection();
    }
}
