/*
 * Lists the ways a track can be played; STREAM is the only one, ordinal 0.
 */
package com.sydetro.billyraycyrus;

/**
 * How AudioService plays a track. Its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
