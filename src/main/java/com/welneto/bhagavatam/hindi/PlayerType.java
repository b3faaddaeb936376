package com.welneto.bhagavatam.hindi;

/**
 * The kind of player a screen drives.
 */
public enum PlayerType
{
    STREAM
}
