/*
 * Single-process connector: binding, call and result reports, registration, shutdown and finish
 * all do nothing, and a given listener is dropped.
 */
package com.apptimize;

/**
 * The connector of a manager that hasn't started multi-process mode: there is no other process to tell.
 */
class LocalConnector extends Connector {

    /**
     * The manager is not kept.
     */
    LocalConnector(ApptimizeManager manager) {
    }

    @Override
    void bind() {
    }

    @Override
    void reportCall(String filename, String methodname, long cookie, Object[] params) {
    }

    @Override
    void reportResult(String filename, String methodname, long cookie, Object[] params) {
    }

    @Override
    void setListener(PidClaimListener listener) {
    }

    @Override
    void sendRegistration() {
    }

    @Override
    void sendShutdown() {
    }

    @Override
    void sendFinish() {
    }
}
