package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Receives the calls that {@link ListenerRegistry}'s view hooks see.
 */
interface ViewHookListener {
    /** A hooked method of target is about to run for this activity. */
    void onHookInvoked(Object target, Activity activity);

    /** A hooked method of target returned. */
    void onHookReturned(Object target);

    /** A hooked method of target is over, returned or thrown. */
    void onHookFinished(Object target);

    /** A hooked user action reached target. */
    void onHookCalled(Object target);

    /** Target produced this view. */
    void onViewEvent(Object target, View view);
}
