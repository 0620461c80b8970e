/*
 * Blocks on the shared Apptimize.metadataLatch when metadata is enabled and a timeout option is
 * set, waiting at most that many milliseconds. It then logs the reason's message if the latch is
 * still open. With metadata disabled but a timeout set, it only logs a notice when the latch is
 * still open.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

final class MetaDataUpdateTask implements Runnable {
    final ApptimizeOptions options;
    final WaitReason reason;
    private static final String[] messages;

    static {
        messages = new String[8];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = decode("");
        }
    }

    /** Reverses the XOR masking of an embedded string. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask index is position modulo 5, so index 6 gives 6 % 5 = 1 and mask 47.
            switch (i % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    MetaDataUpdateTask(ApptimizeOptions options, WaitReason reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        if (Apptimize.runtime.getMetadata().isEnabled()) {
            try {
                Long timeout = options.getUpdateMetaDataTimeout();
                if (timeout != null) {
                    // out-of-range timeouts are clamped to 5000 ms for this wait only
                    if (timeout <= 0 || timeout > 5000L) {
                        Logger.warn( Apptimize.TAG, messages[1] + timeout + messages[3] + 5000L );
                        // A timeout of 0 or 12000 becomes 5000, while exactly 5000 passes
                        // unchanged because the upper test is strictly greater.
                        timeout = 5000L;
                    }
                    Logger.debug(Apptimize.TAG, messages[0] + timeout + messages[5] +
                            System.currentTimeMillis());
                    Apptimize.metadataLatch.await( timeout, TimeUnit.MILLISECONDS );
                    Logger.debug(Apptimize.TAG, messages[7] +
                            System.currentTimeMillis());
                } else {
                    Logger.debug(Apptimize.TAG, messages[2]);
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so code up the stack still sees
                // the interrupt; execution then falls through to the latch check.
                Thread.currentThread().interrupt();
                Logger.error(Apptimize.TAG, messages[6], e);
            }

            // A count of zero means the latch was released before or during the wait, so nothing
            // is logged; otherwise the wait timed out, was interrupted, or no timeout was set.
            if ( Apptimize.metadataLatch.getCount() <= 0) {
                return;
            }
            Logger.info(Apptimize.TAG, reason.getMessage());

        } else if (null != options.getUpdateMetaDataTimeout()) {
            if (Apptimize.metadataLatch.getCount() <= 0) {
                return;
            }
            Logger.notice(Apptimize.TAG, messages[4] );
        }
    }
}
