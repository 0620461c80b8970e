/*
 * Starts the SDK at most once. Under Apptimize.lock it returns if already started, enables
 * multiprocess settings, creates the session logger, sets the log level, stops in processes other
 * than the main one, and then sets the started flag. Outside the lock, between initGuard.begin and
 * end, it loads and validates properties, applies the region, runs Apptimize.initialize between
 * the logger's start and end callbacks, and waits for metadata.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

final class ApptimizeInitTask implements Runnable {
    final ApptimizeOptions options;
    final Context context;
    final String appKey;
    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        strings = decoded;
    }

    // Decodes the XOR-masked string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 100;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 109;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    ApptimizeInitTask(ApptimizeOptions options, Context context, String appKey) {
        this.options = options;
        this.context = context;
        this.appKey = appKey;
    }

    /**
     * The started flag is set while the lock is held, so a concurrent second run returns early.
     * The lengthy initialization runs after the lock is released, so it does not block other users
     * of the lock.
     */
    public void run() {
        synchronized (Apptimize.lock) {
            if (Apptimize.started) {
                Logger.notice(Apptimize.TAG, strings[3]);
                return;
            }

            if (this.options.isMultiprocessModeEnabled()) {
                SettingsStore.getInstance().enableMultiprocess(this.context);
            }

            // An existing session logger is reused; one is created only on the first run.
            if (Apptimize.sessionLogger == null) {
                Apptimize.sessionLogger = new SessionLogger(this.context, this.options.isMultiprocessModeEnabled());
            }

            if (Apptimize.sessionLogger.shouldAbort(ApptimizeOptions.LogLevel.INFO, Apptimize.TAG, strings[0])) {
                return;
            }

            Logger.setLogLevel(options.getLogLevel());

            // In multiprocess mode, multiprocess support starts in every process before the
            // main-process check, and that check also depends on Apptimize.flag. Without
            // multiprocess mode, any process other than the main one stops here, and started stays
            // false.
            if (this.options.isMultiprocessModeEnabled()) {
                Apptimize.initGuard.multiprocessSupport().start(this.context);
                if (Apptimize.flag != 0 && !AppEnvironment.isMainProcess(this.context)) {
                    Logger.warn(Apptimize.TAG, strings[2]);
                    return;
                }
            } else if (!AppEnvironment.isMainProcess(this.context)) {
                Logger.warn(Apptimize.TAG, strings[2]);
                return;
            }

            Log.i(Apptimize.TAG, strings[1] + ExceptionUtils.getInfo());
            Apptimize.started = true;
        }

        Apptimize.initGuard.begin();

        try {
            if (Apptimize.sessionLogger != null) {
                Properties properties = Apptimize.loadProperties(this.context);
                ApptimizeBridge.validateProperties(properties);
                Apptimize.applyRegion(this.context, properties);
                Apptimize.sessionLogger.onInitStart();
                Apptimize.initialize(this.context, this.appKey, AppEnvironment.createState(this.context), this.options, properties);
                Apptimize.sessionLogger.onInitEnd();
                Apptimize.waitForMetaData(this.options, WaitReason.DEFAULT);
            }
        } catch (ConfigException ex) {
            // A configuration error is logged and then ends the whole process.
            Log.e(Apptimize.TAG, strings[4], ex);
            System.exit(0);
        } finally {
            // The guard is closed in finally, so it ends even if initialization throws an
            // unchecked exception.
            Apptimize.initGuard.end();
        }
    }
}
