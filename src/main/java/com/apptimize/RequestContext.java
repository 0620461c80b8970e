/*
 * Immutable holder that groups the connectivity checker, an identifier string and an untyped
 * payload so they can be passed as one argument.
 */
package com.apptimize;

/**
 * What travels around an upload: the network it is sent over, the device it comes from and its content.
 */
final class RequestContext {
    final ConnectivityChecker descriptor;
    final String identifier;
    final Object payload;

    RequestContext(ConnectivityChecker descriptor, String identifier, Object payload) {
        this.descriptor = descriptor;
        this.identifier = identifier;
        this.payload = payload;
    }
}
