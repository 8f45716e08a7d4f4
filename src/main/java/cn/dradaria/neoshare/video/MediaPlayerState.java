/*
 * Integer player states: -1 is error, and 0 to 5 are idle, preparing, prepared, playing, paused
 * and playback completed.
 */
package cn.dradaria.neoshare.video;

public abstract interface MediaPlayerState {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
}
