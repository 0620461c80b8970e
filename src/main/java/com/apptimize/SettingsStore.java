/*
 * A single process-wide store for the SDK's own preferences file. It gives typed reads and writes,
 * and it creates the device id on first use. Once enableMultiprocess is called, later preference
 * lookups use multi-process mode, so that values written by other processes are picked up.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's own settings on the device, kept in shared preferences.
 */
final class SettingsStore {
    static final String TAG = SettingsStore.class.getSimpleName();
    static final String FILE_NAME = "sdk_settings";
    static final String DEVICE_ID = "device_id";

    private static final SettingsStore INSTANCE = new SettingsStore();

    /**
     * It is volatile so a switch made on one thread is seen by later getPreferences calls on
     * others. No shown code clears it again.
     */
    private volatile boolean multiprocess;

    static SettingsStore getInstance() {
        return INSTANCE;
    }

    /** Other processes write these settings too; read them fresh from then on. */
    void enableMultiprocess(Context context) {
        multiprocess = true;
    }

    @SuppressWarnings("deprecation")
    SharedPreferences getPreferences(Context context) {
        // The mode is chosen on each call, which is why enableMultiprocess affects every lookup
        // made after it. The deprecation warning suppressed above is for MODE_MULTI_PROCESS.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME,
                multiprocess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    void putBoolean(Context context, String key, boolean value) {
        // commit writes synchronously, so the value is on disk before this method returns.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /** Hands the device's id to the receiver, creating and keeping one on first use. */
    synchronized void loadSettings(Context context, SettingValueReceiver receiver) {
        SharedPreferences preferences = getPreferences(context);
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // The new id is committed before it is handed out, so later loads return the same id.
            preferences.edit().putString(DEVICE_ID, deviceId).commit();
        }
        receiver.onValue(deviceId);
    }
}
