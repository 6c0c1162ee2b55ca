/*
 * Lists the ways a track can be played; streaming is the only one.
 */
package com.belvodor.lagudidikempotlengkap;

/**
 * How the screens play their tracks. They only stream.
 */
public enum PlayerType {
    STREAM
}
