/*
 * Processor that runs the completion callback at once, on the calling thread, for fresh and cached
 * configs alike.
 */
package com.apptimize;

/**
 * A processor with nothing to prepare.
 */
final class NoOpProcessor implements Processor {
    @Override
    public void prepare(ConfigPayload config, Runnable onComplete) {
        onComplete.run();
    }

    @Override
    public void prepareFromCache(ConfigPayload config, Runnable onComplete) {
        onComplete.run();
    }
}
