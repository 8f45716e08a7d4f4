/*
 * Contract for a video player: load a path with a listener, optionally via a cache path, control
 * playback, seek, and query duration, position, size and state.
 */
package cn.dradaria.neoshare.video;

public interface IMediaPlayer {
    void setVideoPath(String path, VideoListener videoListener);

    void setVideoPath(String path, VideoListener videoListener, boolean useCachePath);

    void start(int msec);

    void start();

    void pause();

    void resume();

    void stop();

    void release();

    void seekTo(int position);

    int getDuration();

    int getCurrentPosition();

    int getVideoHeight();

    int getVideoWidth();

    boolean isPlaying();

    boolean isPaused();

    boolean isPrepared();
}
