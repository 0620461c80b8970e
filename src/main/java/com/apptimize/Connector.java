/*
 * Abstract channel that relays this process's calls and their results, each tagged with file,
 * method, cookie and parameters, to the SDK service. It also sends registration, shutdown and
 * finish messages and takes a listener for pid claims.
 */
package com.apptimize;

/**
 * Carries this process's relayed calls and results to the SDK's service; see RemoteServiceClient.
 */
abstract class Connector {

    abstract void bind();

    abstract void reportCall(String filename, String methodname, long cookie, Object[] params);

    abstract void reportResult(String filename, String methodname, long cookie, Object[] params);

    abstract void setListener(PidClaimListener listener);

    abstract void sendRegistration();

    abstract void sendShutdown();

    abstract void sendFinish();
}
