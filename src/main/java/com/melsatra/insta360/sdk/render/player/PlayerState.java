package com.melsatra.insta360.sdk.render.player;

/**
 * The states of a player, as android.media.MediaPlayer's state diagram names them; the players
 * keep their own copy to refuse calls that the current state does not allow.
 */
public enum PlayerState {
    IDLE,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    PLAYBACKCOMPLETED,
    ERROR
}
