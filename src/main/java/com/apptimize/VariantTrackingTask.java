/*
 * Runnable that hands one variant id to the controller's variant handler, but only when a
 * controller exists and the session logger does not abort the run. A static initializer fills a
 * two-entry string table, used as the logged messages, by XOR-transforming encoded text with a
 * repeating five-key cycle.
 */
package com.apptimize;

final class VariantTrackingTask implements Runnable {
    /**
     * Boxed id passed unchanged to the handler; nothing here checks it for null.
     */
    final Long variantId;
    private static final String[] strings;

    static {
        // Decodes entries in order: step -1 writes index 0, then step 0 writes index 1 and
        // publishes the array to strings, ending the labeled loop.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            int currentStep = step;
            char[] source = encoded.toCharArray();
            int length = source.length;
            int position = 0;
            int remaining = length;
            char[] chars = source;
            int phase;
            // The inner loop alternates phases so each character is transformed exactly once, one
            // per pass, until position reaches the length.
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0 && position < remaining) {
                    char[] current = chars;
                    int charIndex = position;
                    while (true) {
                        char ch = current[charIndex];
                        int key;
                        // The key repeats every five characters, chosen by position modulo 5.
                        switch (position % 5) {
                            case 0:
                                key = 76;
                                break;
                            case 1:
                                key = 119;
                                break;
                            case 2:
                                key = 33;
                                break;
                            case 3:
                                key = 86;
                                break;
                            default:
                                key = 35;
                                break;
                        }
                        current[charIndex] = (char) (ch ^ key);
                        position++;
                        if (remaining != 0) {
                            break;
                        }
                        current = chars;
                        charIndex = remaining;
                    }
                    phase = 1;
                    continue;
                }
                if (remaining <= position) {
                    String value = new String(chars).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    VariantTrackingTask(final Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        // strings[1] is the verbose message offered to the session logger; a true shouldAbort
        // skips the task entirely.
        if ((Apptimize.sessionLogger != null) && (Apptimize.sessionLogger.shouldAbort(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1]))) {
            return;
        }

        // Without a controller the task only logs strings[0] and does nothing else.
        if (Apptimize.controller == null) {
            Logger.notice(Apptimize.TAG, strings[0]);
            return;
        }

        Apptimize.controller.variantHandler().handle(variantId);
    }
}
