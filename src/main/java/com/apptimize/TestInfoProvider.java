/*
 * Supplies the current test info map while holding the global lock. It returns an empty map when
 * the session logger asks it to abort. It returns null with a warning when no engine exists.
 * Otherwise it waits for metadata and then reads the engine's test infos.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class TestInfoProvider implements SupplierCallback<Map<String,ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    private static final String[] strings = new String[2];

    static {
        for (int n = 0; n < strings.length; n++) {
            strings[n] = decode("");
        }
    }

    TestInfoProvider(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String,ApptimizeTestInfo> invoke() {
        // The abort check, the engine null check, the metadata wait and the read all happen while
        // holding the lock.
        synchronized (Apptimize.lock) {
            if (Apptimize.sessionLogger != null && Apptimize.sessionLogger.shouldAbort(ApptimizeOptions.LogLevel.VERBOSE,
                    Apptimize.TAG, strings[1])) {
                // An abort yields an empty map rather than null, so callers can tell it apart from
                // the missing-engine case.
                return new HashMap();
            }

            if (Apptimize.engine == null) {
                Logger.warn(Apptimize.TAG, strings[0]);
                return null;
            } else {
                // Blocks until metadata is ready, so the returned infos reflect loaded metadata
                // rather than an empty start.
                Apptimize.waitForMetaData(options, WaitReason.TEST_INFO);
                return Apptimize.engine.getTestInfos();
            }
        }
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with one of five masks chosen by position modulo 5, and the
        // result is interned.
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 100;
                    break;
                default:
                    mask = 26;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

}
