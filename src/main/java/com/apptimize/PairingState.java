/*
 * A mutable holder whose token PairingStateLoader fills from settings.
 */
package com.apptimize;

/**
 * The pairing state kept on the device: the token a developer paired it with.
 */
final class PairingState {
    String token;
}
