/*
 * Reads the pairing token from SettingsStore into the given state and returns that same object.
 * The state's current token is passed as the default.
 */
package com.apptimize;

import android.content.Context;

/**
 * Loads the kept pairing state.
 */
final class PairingStateLoader {
    static final String PAIRING_TOKEN = "pairing_token";

    private PairingStateLoader() {
    }

    static PairingState loadState(Context context, PairingState state) {
        state.token = SettingsStore.getInstance().getString(context, PAIRING_TOKEN, state.token);
        return state;
    }
}
