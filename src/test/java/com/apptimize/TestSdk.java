package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK in a test as setup does, past the process check that the hidden strings stop
 * (AppEnvironment.getCurrentProcessName asks for the system service named ""), and resets its statics.
 */
final class TestSdk {
    private TestSdk() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() {
        Apptimize.started = false;
        Apptimize.sessionLogger = null;
        Apptimize.n = null;
        Apptimize.k = null;
        Apptimize.engine = null;
        Apptimize.controller = null;
        Apptimize.x = null;
        Apptimize.y = null;
        Apptimize.d = null;
        Apptimize.c = null;
        Apptimize.f = null;
        Apptimize.s = new ArrayList<>();
        Apptimize.i = new HashMap<>();
        Apptimize.o = new HashMap<>();
    }

    /** Runs setup's own initialization: the environment and trackers, the session logger, then AppInitTask. */
    static void start(ApptimizeOptions options) {
        reset();
        Context context = context();
        Apptimize.prepare(context);
        Apptimize.sessionLogger = new SessionLogger(context, options.isMultiprocessModeEnabled());
        Apptimize.initialize(context, "test-app-key", AppEnvironment.createState(context), options, new Properties());
    }
}
