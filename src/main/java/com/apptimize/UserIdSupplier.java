/*
 * Supplies the current user id: under the Apptimize lock, it reads the USER-scope attribute stored
 * under ApptimizeBridge.label from the engine's values. It returns null when the session logger
 * says to abort at verbose level, or when there is no engine yet, in which case it also logs a
 * warning. Both log messages come from a static string table built when the class loads.
 */
package com.apptimize;

final class UserIdSupplier implements SupplierCallback<String> {
    @Override
    public String invoke() {
        // The checks and reads of the shared static fields all happen under this one lock.
        synchronized (Apptimize.lock) {
            if (Apptimize.sessionLogger != null && Apptimize.sessionLogger.shouldAbort(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
                return null;
            }
            if (Apptimize.engine != null) {
                return (String) Apptimize.engine.getValues(AttributeScope.USER).get(ApptimizeBridge.label);
            } else {
                Logger.warn(Apptimize.TAG, strings[0]);
                return null;
            }
        }
    }

    private static final String[] strings;

    // XOR-decodes the string table
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] data = encoded[index].toCharArray();
            for (int count = 0; count < data.length; count++) {
                int key = data[count];

                // Each char is XORed with one of five keys chosen by its position modulo 5, so the
                // key sequence repeats every five chars.
                switch (count % 5) {
                    case 0:
                        key ^= 40;
                        break;
                    case 1:
                        key ^= 100;
                        break;
                    case 2:
                        key ^= 27;
                        break;
                    case 3:
                        key ^= 1;
                        break;
                    default:
                        key ^= 112;
                        break;
                }

                data[count] = (char) key;
            }
            // Interned, so equal decoded strings share one instance.
            decoded[index] = (new String(data)).intern();
        }
        strings = decoded;
    }
}
