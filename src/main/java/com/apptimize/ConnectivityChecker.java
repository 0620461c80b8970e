/*
 * Reads Android's active network and maps its state to a string that isOffline() checks. Only
 * "none" and "disconnected" count as offline. Every unreadable case, whether the permission is
 * missing or denied, the service is missing, or a runtime exception occurs, becomes "unknown" and
 * so reads as online. Exceptions are logged and passed to the environment's error reporter.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells from Android's ConnectivityManager whether the device is offline. Without the permission to read the
 * network state (the second constructor argument names it) the device counts as online.
 */
class ConnectivityChecker {
    private static final String TAG = ConnectivityChecker.class.getSimpleName();
    private static final String NONE = "none";
    private static final String DISCONNECTED = "disconnected";
    private static final String UNKNOWN = "unknown";

    private final Context context;
    private final String permission;
    private final Environment env;

    ConnectivityChecker(Context context, String permission, Environment env) {
        this.context = context;
        this.permission = permission;
        this.env = env;
    }

    boolean isOffline() {
        String state = describe();
        return NONE.equals(state) || DISCONNECTED.equals(state);
    }

    /**
     * @return the type of the active network ("WIFI", "MOBILE", ...), or {@code none}, {@code disconnected},
     * {@code unknown} (state not readable)
     */
    @SuppressWarnings("deprecation")
    String describe() {
        // A null permission name is handled like a denied one, and the network state is then not
        // queried at all.
        if (permission == null
                || context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return UNKNOWN;
        }
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return UNKNOWN;
            }
            NetworkInfo network = manager.getActiveNetworkInfo();
            // No active network at all is the offline case "none".
            if (network == null) {
                return NONE;
            }
            // An active network that is not connected counts as offline. Otherwise the type name
            // is returned, which is never one of the three marker strings.
            return network.isConnected() ? network.getTypeName() : DISCONNECTED;
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Could not read the network state", e);
            env.getErrorReporter().report(DeviceFeature.DEFAULT, e);
            return UNKNOWN;
        }
    }
}
