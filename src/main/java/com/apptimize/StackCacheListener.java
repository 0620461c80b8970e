/*
 * Clears the inspector's stackCache on both foreground and background transitions, so a stack
 * cached before the switch is not reused after it.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Drops the stack cached by a {@link StackInspector} when the app moves between foreground and background.
 */
class StackCacheListener implements ForegroundListener {
    final StackInspector inspector;

    StackCacheListener(StackInspector inspector) {
        this.inspector = inspector;
    }

    @Override
    public void onAppBackground() {
        inspector.stackCache.remove();
    }

    @Override
    public void onAppForeground(Activity activity) {
        inspector.stackCache.remove();
    }
}
