package com.apptimize;

/**
 * Told when the engine has evaluated a config again.
 */
interface SyncObserver {
    /**
     * @param update the result data carried over to the new evaluation, or null when the evaluation was done in
     *               another process or the held state was reset
     */
    void onSync(RefreshResult update);
}
