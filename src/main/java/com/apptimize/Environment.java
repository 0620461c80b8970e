/*
 * Holds one SDK instance's shared objects, all made when the instance is constructed and never
 * replaced. The constructor creates the manager with this object, after the field initializers and
 * the context are set. One DiagnosticsReporter serves both as error reporter and as feature
 * recorder.
 */
package com.apptimize;

import android.content.Context;

/**
 * The parts of one SDK instance that its components share: the process manager, diagnostics, executors and timers.
 */
public class Environment {
    /**
     * Static, so one flag covers every instance in the process.
     */
    public static boolean debug;

    private final Context context;
    private final ApptimizeManager manager;
    private final ConfigStore configStore = new ConfigStore();
    private final ProcessDetail detail = new ProcessDetail();
    private final DiagnosticsReporter reporter = new DiagnosticsReporter();
    private final TimerFactory timerFactory = new TimerFactory();

    public Environment(Context context) {
        this.context = context;
        // Runs after the field initializers and after context is set, so MultiprocessSupport gets
        // an object whose fields are already filled.
        this.manager = new ApptimizeManager(new MultiprocessSupport(this));
    }

    public Context getContext() {
        return context;
    }

    public ApptimizeManager getOptions() {
        return manager;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public ProcessDetail getDetail() {
        return detail;
    }

    public DiagnosticsReporter getErrorReporter() {
        return reporter;
    }

    /**
     * The same object that getErrorReporter returns.
     */
    public DiagnosticsReporter getFeatureRecorder() {
        return reporter;
    }

    public TimerFactory getTimerFactory() {
        return timerFactory;
    }
}
