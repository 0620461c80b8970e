package com.apptimize;

import android.content.Context;

/**
 * Loads the kept pairing state.
 */
final class StateHelper {
    static final String PAIRING_TOKEN = "pairing_token";

    private StateHelper() {
    }

    static KeyState loadState(Context context, KeyState state) {
        state.token = SettingsStore.getInstance().getString(context, PAIRING_TOKEN, state.token);
        return state;
    }
}
