/*
 * A static entry point that starts a setup timing Session. The class cannot be instantiated.
 */
package com.apptimize;

final class SessionManager {
    private SessionManager() {
    }

    static Session begin() {
        return new Session();
    }
}
