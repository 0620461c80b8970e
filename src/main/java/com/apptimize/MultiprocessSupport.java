/*
 * Gives the multi-process classes error reporting and background execution, both backed by the SDK
 * environment; each report is also logged at debug level.
 */
package com.apptimize;

/**
 * What the multi-process classes need of the SDK instance: error reports and background work.
 */
class MultiprocessSupport {
    private static final String TAG = MultiprocessSupport.class.getSimpleName();

    private final Environment environment;

    MultiprocessSupport(Environment environment) {
        this.environment = environment;
    }

    void report(ErrorCode code, MismatchEvent event) {
        Logger.debug(TAG, code + " " + event);
        environment.getErrorReporter().report(code, event);
    }

    void reportError(ErrorCode code, Exception e) {
        // The exception is wrapped in a details map before it is logged and reported.
        ErrorDetailsMap details = new ErrorDetailsMap(this, e);
        Logger.debug(TAG, code + " " + details);
        environment.getErrorReporter().report(code, details);
    }

    /** Runs the task in the background; a failure is reported under the given feature. */
    void schedule(final DeviceFeature feature, final Runnable task) {
        environment.getDetail().execute(ThreadPools.DEFAULT, new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger.warn(TAG, String.valueOf(feature), e);
                    environment.getErrorReporter().report(feature, e);
                }
            }
        });
    }
}
