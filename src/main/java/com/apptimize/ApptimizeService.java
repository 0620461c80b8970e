/*
 * Returns to any binding client the binder of the messenger held in this process's environment
 * options. When Apptimize.environment or that messenger is still null, onBind logs a warning and
 * returns null, so the client gets no binder.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The SDK's service. The process it runs in keeps the state that the app's other processes share; binding to it
 * gives the messenger of that process's broadcaster.
 */
public class ApptimizeService extends Service {
    private static final String TAG = ApptimizeService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        Environment environment = Apptimize.environment;
        Messenger messenger = environment == null ? null : environment.getOptions().getMessenger();
        if (messenger == null) {
            Logger.warn(TAG, "bound before multi-process mode started in this process");
            return null;
        }
        return messenger.getBinder();
    }
}
