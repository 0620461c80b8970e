/*
 * Records one named numeric metric through Apptimize.controller while holding Apptimize.lock. The
 * task does nothing if the session logger asks to abort, if no controller exists, or if the name
 * is null.
 */
package com.apptimize;

final class RecordMetricTask implements Runnable {
    final String metricName;
    final double value;
    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        strings = decoded;
    }

    // Decodes the XOR-masked string constants.
    private static String decode(String encoded) {
        // The mask is chosen by the index modulo 5, so index 5 reuses case 0 (73). The result is
        // interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 98;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    RecordMetricTask(String metricName, double value) {
        this.metricName = metricName;
        this.value = value;
    }

    /**
     * The checks run in order: the logger check applies only when a logger exists, then a missing
     * controller and then a null name are each logged as a warning and the metric is dropped. The
     * value itself is passed through unchecked.
     */
    public void run() {
        synchronized (Apptimize.lock) {
            if ((Apptimize.sessionLogger != null) && Apptimize.sessionLogger.shouldAbort(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
                return;
            }
            if (Apptimize.controller == null) {
                Logger.warn(Apptimize.TAG, strings[2]);
                return;
            }
            if (this.metricName == null) {
                Logger.warn(Apptimize.TAG, strings[0]);
                return;
            }
            Apptimize.controller.recordMetric(metricName, value);
        }
    }
}
