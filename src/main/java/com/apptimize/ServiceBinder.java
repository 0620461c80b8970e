package com.apptimize;

/**
 * The connector of a manager that hasn't started multi-process mode: there is no other process to tell.
 */
class ServiceBinder extends Connector {

    ServiceBinder(ApptimizeManager manager) {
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
    void setListener(Listener listener) {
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
