/*
 * Callback that receives the attached activity once queued UI work can run.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work that needs the activity on screen; {@link ActivityHooks} hands it over once one is attached.
 */
interface ActivityAvailableCallback {
    void onActivityAvailable(Activity activity);
}
