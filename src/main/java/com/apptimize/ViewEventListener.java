/*
 * Two callbacks per UI event: one carrying the produced view, one without a view.
 */
package com.apptimize;

import android.view.View;

/**
 * Told by {@link EventDispatcher} when a hooked object produced a view, and when that view is gone again.
 */
interface ViewEventListener {
    void onViewEvent(UiEvent event, View view);

    void onEvent(UiEvent event);
}
