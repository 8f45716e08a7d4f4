/*
 * Forwards playback commands and listener registrations to a swappable ISurfacePlayer, turning
 * each call into a no-op when no player is set. Commands are filtered by the player's isPlaying,
 * so start and resume only reach a player that is not playing and pause only a playing one.
 * Listener setters forward at once and are not stored here, so setPlayer must come before them and
 * a newly set player needs them registered again.
 */
package com.melsatra.insta360.sdk.render.player;

import com.melsatra.insta360.arutils.utils.Logger;

/**
 * 播放器代理
 */
public class PlayerTextureProvider {

    private org.rajawali3d.materials.textures.ISurfacePlayer player;

    public org.rajawali3d.materials.textures.ISurfacePlayer getPlayer() {
        return player;
    }

    public void setPlayer(org.rajawali3d.materials.textures.ISurfacePlayer player) {
        this.player = player;
    }

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    public void start() {
        Logger.info("PlayerDelegate", "start");
        if (!isPlaying() && player != null)
            player.start();
    }

    public String getGyro() {
        return player != null ? player.getGyro() : null;
    }

    /**
     * A playing player is stopped; otherwise it is only rewound to 0, e.g. a paused clip at 5000
     * ms goes back to the start.
     */
    public void stop() {
        Logger.info("PlayerDelegate", "stop");
        if (isPlaying()) {
            if (player != null)
                player.stop();
        } else {
            if (player != null)
                player.seekTo(0);
        }
    }

    public void pause() {
        Logger.info("PlayerDelegate", "pause");
        if (isPlaying() && player != null)
            player.pause();
    }

    public void resume() {
        Logger.info("PlayerDelegate", "resume");
        if (!isPlaying() && player != null)
            player.resume();
    }

    public void destroy() {
        Logger.info("PlayerDelegate", "destroy");
        if (player != null)
            player.destroy();
    }

    /**
     * Without a player the duration is -1, unlike getCurrentPosition, which gives 0.
     */
    public long getDuration() {
        Logger.info("PlayerDelegate", "getDuration");
        return player != null ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        Logger.info("PlayerDelegate", "seekTo");
        Logger.info("PlayerDelegate", "onPositionChanged seekTo" + position);
        if (player != null)
            player.seekTo(position);
    }


    /**
     * Dropped silently when no player is set; the same holds for each listener setter below.
     */
    public void setPlaybackListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnStateChangedListener playbackListener) {
        if (player != null)
            player.setOnStateChangedListener(playbackListener);
    }


    public void setErrorListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnErrorListener errorListener) {
        if (player != null)
            player.setOnErrorListener(errorListener);
    }


    public void setPreparedListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnPreparedListener mediaPrepareListener) {
        if (player != null)
            player.setOnPreparedListener(mediaPrepareListener);
    }


    public void setSeekCompleteListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnSeekCompleteListener seekCompleteListener) {
        if (player != null)
            player.setOnSeekCompleteListener(seekCompleteListener);
    }


    public void setCompletionListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnCompletionListener completeListener) {
        if (player != null)
            player.setOnCompletionListener(completeListener);
    }

    public void setBufferingListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnBufferingUpdateListener bufferingListener) {
        if (player != null)
            player.setOnBufferingUpdateListener(bufferingListener);
    }

}
