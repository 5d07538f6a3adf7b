package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * How the player gets its audio. STREAM is the first constant: the screens send its ordinal, 0,
 * as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
