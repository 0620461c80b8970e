/*
 * Records the version of the config being applied on the session, then signals completion at once.
 * It does the same whether the config came from the network or from the cache.
 */
package com.apptimize;

/**
 * The first config processor: tells the session which config version is being applied.
 */
final class ConfigVersionProcessor implements Processor {
    private final SessionInfo session;

    ConfigVersionProcessor(SessionInfo session) {
        this.session = session;
    }

    @Override
    public void prepare(ConfigPayload config, Runnable onComplete) {
        session.setConfigVersion(config.getVersion());
        onComplete.run();
    }

    @Override
    public void prepareFromCache(ConfigPayload config, Runnable onComplete) {
        session.setConfigVersion(config.getVersion());
        onComplete.run();
    }
}
