/*
 * Interface for one migration step that reads preferences and writes its changes through the given
 * editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface PreferenceMigrator {
    void migrate(SharedPreferences sp, SharedPreferences.Editor editor);
}
