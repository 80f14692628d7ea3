package com.zenbelio;

/** How tracks are played; the screens send its ordinal as PLAYER_TYPE. */
public enum PlayerType
{
    STREAM
}
