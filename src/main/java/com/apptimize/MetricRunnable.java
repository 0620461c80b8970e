/*
 * Records one named metric when run, typically by a thread or executor. Inside Apptimize.lock it
 * checks in turn whether the session logger asks to abort, whether a controller exists, and
 * whether the name is non-null; a failed check logs a notice or returns silently, and otherwise it
 * calls controller.track.
 */
package com.apptimize;

final class MetricRunnable
implements Runnable {
    private static final String[] strings;
    /**
     * May be null; the constructor accepts it and run checks it later.
     */
    final String metricName;

    // Decodes the obfuscated string table.
    static {
        // Same scheme as the other string tables, but with its own five masks; entries 0 to 2 are
        // the messages run uses.
        String[] decoded = new String[3];
        String[] encoded = {"", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 75;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 112;
                        break;
                    default:
                        mask = 71;
                        break;
                }
                chars[position] = (char)(chars[position] ^ mask);
                ++position;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    MetricRunnable(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public void run() {
        // Reads the logger and controller only while holding the shared lock, so the null check
        // and the track call see the same controller if every writer also takes this lock.
        synchronized (Apptimize.lock) {
            // Runs first, so an abort request stops the work before the controller or name is
            // examined.
            if (Apptimize.sessionLogger != null && Apptimize.sessionLogger.shouldAbort(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
                return;
            }
            if (Apptimize.controller == null) {
                Logger.notice(Apptimize.TAG, strings[2]);
                return;
            }
            if (this.metricName == null) {
                Logger.notice(Apptimize.TAG, strings[0]);
                return;
            }
            Apptimize.controller.track(this.metricName);
            return;
        }
    }
}
