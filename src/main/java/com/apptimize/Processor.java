/*
 * Each method takes a config and a completion to run once preparation is done.
 */
package com.apptimize;

/**
 * Prepares what a config needs (e.g. its images) before the config is applied, then runs the completion.
 */
public interface Processor {
    void prepare(ConfigPayload config, Runnable onComplete);

    void prepareFromCache(ConfigPayload config, Runnable onComplete);
}
