/*
 * Wraps an IjkMediaPlayer behind the rendering library's ISurfacePlayer interface, keeping its own
 * PlayerState field that each control method checks before it touches the player. initPlayer()
 * builds a fresh player, sets its options and installs callbacks that move the state through
 * preparation, playback, completion and error. A setDataSource call then prepares asynchronously,
 * and the prepared callback starts playback itself. Control calls post onPlaying, onPaused and
 * onStopped to the main thread through one Handler, and run() reposts itself on that Handler every
 * 50 ms to report position while playing. destroy() removes the polling and releases the player,
 * after which calls that need the player do nothing.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.melsatra.insta360.arutils.utils.Logger;

import org.rajawali3d.materials.textures.ISurfacePlayer;

import java.io.FileDescriptor;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video player backed by {@link IjkMediaPlayer}. While playing, the position is
 * reported to the playback listener on the main thread every 50 ms.
 */
class IjkVideoPlayer implements Runnable, ISurfacePlayer {

    /**
     * Replaced by initPlayer() and set to null by destroy(). Every public operation checks it and does nothing
     * when it is null.
     */
    private IjkMediaPlayer mediaPlayer;

    /**
     * The surface given to the player; setSurface() releases the previous one when a different
     * surface or null replaces it, so a surface handed over here is released by this class once it
     * is replaced.
     */
    private Surface surface;
    /**
     * Set once preparation finishes and never cleared here, even when initPlayer() replaces the player.
     */
    private boolean isPrepared = false;
    private float volume = 1;

    private ISurfacePlayer.OnErrorListener errorListener;
    private ISurfacePlayer.OnPreparedListener preparedListener;
    private ISurfacePlayer.OnSeekCompleteListener seekCompleteListener;
    private ISurfacePlayer.OnCompletionListener completionListener;
    private ISurfacePlayer.OnStateChangedListener playbackListener;
    private ISurfacePlayer.OnBufferingUpdateListener bufferingListener;
    /**
     * Supplies the Context from which each setDataSource overload gets the AudioManager, whose
     * stream volumes are only logged.
     */
    private PlayerListener contextHolder;
    /**
     * Bound to the main Looper, so run() and every posted listener callback execute on the main
     * thread.
     */
    private Handler handler;

    /**
     * Mirrors the player's lifecycle; each control method checks it and only logs, instead of
     * calling the player, when the state does not allow the call.
     */
    private PlayerState state = PlayerState.IDLE;

    /**
     * The Handler is created before initPlayer(), because initPlayer() posts the polling task on
     * it straight away.
     */
    public IjkVideoPlayer(PlayerListener contextHolder) {
        this.contextHolder = contextHolder;
        this.handler = new Handler(Looper.getMainLooper());
        initPlayer();
    }

    // Recreates the underlying player and schedules position polling.
    @Override
    public void initPlayer() {

        // Polling starts with every player and reposts itself from run(). Only destroy() removes it.
        handler.postDelayed(this, 50);

        // A previous player is stopped and released before it is replaced; the inner catch lets
        // release() still run when stop() is refused in the current state, and the outer catch
        // keeps initPlayer() going even if release fails.
        if (mediaPlayer != null) {
            try {
                try {
                    mediaPlayer.stop();
                    state = PlayerState.STOPPED;
                } catch (IllegalStateException e) {
                    Logger.error("error", "IJKPlayer stop has error !!!");
                }
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                Logger.error("error", "IJKPlayer release has error !!!");
            }
        }

        // From here the state is INITIALIZED, one of the two states from which setDataSource will
        // start preparation.
        mediaPlayer = new IjkMediaPlayer();
        state = PlayerState.INITIALIZED;
        // Asks ijkplayer to decode with MediaCodec hardware decoding.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        // Turns off ijkplayer's own start after preparation; the prepared callback below calls
        // start() itself instead.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Logger.error("InstaIJKPlayer", "onError:" + what + " " + extra);
                // ERROR lets a later setDataSource prepare again; returning true reports the error
                // to the player as handled.
                state = PlayerState.ERROR;
                return true;
            }
        });

        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                Logger.info("InstaIJKPlayer", "onCompletion");
                // PLAYBACKCOMPLETED still permits start(), resume(), seekTo() and stop(), so a
                // finished clip can be played again.
                state = PlayerState.PLAYBACKCOMPLETED;
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                Logger.info("InstaIJKPlayer", "onSeekComplete");
            }
        });

        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {
                Logger.info("InstaIJKPlayer", "onPrepared");
                state = PlayerState.PREPARED;
                isPrepared = true;
                // Playback begins as soon as preparation ends, so PREPARED lasts only until the
                // next line. Callers of start() after this find STARTED and are refused.
                mediaPlayer.start();
                state = PlayerState.STARTED;
            }
        });

        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int arg2) {
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Logger.info("InstaIJKPlayer", "onInfo:MEDIA_INFO_BUFFERING_START");
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Logger.info("InstaIJKPlayer", "onInfo:MEDIA_INFO_BUFFERING_END");
                        break;
                    case IjkMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                        Logger.info("InstaIJKPlayer", "onInfo:MEDIA_INFO_AUDIO_RENDERING_START");
                        break;
                    case IjkMediaPlayer.MEDIA_INFO_AUDIO_DECODED_START:
                        Logger.info("InstaIJKPlayer", "onInfo:MEDIA_INFO_AUDIO_DECODED_START");
                        break;
                    case IjkMediaPlayer.MEDIA_INFO_AUDIO_SEEK_RENDERING_START:
                        Logger.info("InstaIJKPlayer", "onInfo:MEDIA_INFO_AUDIO_SEEK_RENDERING_START");
                        break;
                    case IjkMediaPlayer.MEDIA_INFO_VIDEO_SEEK_RENDERING_START:
                        Logger.info("InstaIJKPlayer", "onInfo:MEDIA_INFO_VIDEO_SEEK_RENDERING_START");
                        break;
                    case IjkMediaPlayer.MEDIA_INFO_VIDEO_DECODED_START:
                        Logger.info("InstaIJKPlayer", "onInfo:MEDIA_INFO_VIDEO_DECODED_START");
                        break;
                    case IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Logger.info("InstaIJKPlayer", "onInfo:MEDIA_INFO_VIDEO_RENDERING_START");
                        break;
                    default:
                        Logger.info("InstaIJKPlayer", "onInfo:" + what);
                        break;
                }
                // Every branch only logs, and returning false leaves the info event unhandled.
                return false;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, final int percent) {
            }
        });


    }

    @Override
    public void run() {
        // Position and duration are sent only while the player reports playing, so a paused or
        // stopped player produces no updates, yet the task keeps rescheduling itself.
        if (playbackListener != null) {
            if (isPlaying()) {
                playbackListener.onPositionChanged(getCurrentPosition(), getDuration());
            }
        }
        // Reposting on each run keeps a 50 ms cycle, about 20 position updates per second while
        // playing, until destroy() removes the callbacks.
        handler.postDelayed(this, 50);
    }

    // Gyro data; not tracked by this player.
    @Override
    public String getGyro() {
        return null;
    }

    // Sets the output surface, releasing the previous one when it is replaced.
    @Override
    public void setSurface(Surface newSurface) {
        // Nothing is stored when there is no player, so after destroy() getSurface() keeps
        // returning the last surface.
        if (mediaPlayer != null) {
            if (surface != null) {
                // Setting the same surface again does not release it; any other value, including
                // null, releases the old one before it is replaced.
                if (newSurface == null || !surface.equals(newSurface)) {
                    surface.release();
                    Logger.verbose("InstaIJKPlayer", "Surface release");
                }
            }
            this.surface = newSurface;
            Logger.verbose("InstaIJKPlayer", "=========================");
            Logger.verbose("InstaIJKPlayer", "setSurface:" + surface);
            Logger.verbose("InstaIJKPlayer", "=========================");
            mediaPlayer.setSurface(newSurface);
        }
    }

    // Current output surface.
    @Override
    public Surface getSurface() {
        return surface;
    }

    // Whether the player is currently playing.
    @Override
    public boolean isPlaying() {
        // Reads the player's own playing flag rather than the state field; run() relies on it to
        // decide whether to report position.
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    // Stops polling and releases the player.
    @Override
    public void destroy() {
        Logger.info("InstaIJKPlayer", "destroy");
        // Calling destroy() on an already destroyed player does nothing, and in particular posts
        // no second onStopped.
        if (mediaPlayer != null) {

            if (handler != null) {
                // The polling is removed first, so no further position reports are scheduled for a
                // player that is being torn down.
                handler.removeCallbacks(this);
            }

            try {
                try {
                    mediaPlayer.stop();
                    // STOPPED lasts only until release() succeeds and the state becomes IDLE.
                    state = PlayerState.STOPPED;
                } catch (IllegalStateException e) {
                    Logger.error("error", "IJKPlayer stop has error !!!");
                }
                // Listeners are detached before release, so no callback from the old player
                // changes this object's state afterwards.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.release();
                state = PlayerState.IDLE;
                mediaPlayer = null;
            } catch (Exception e) {
                // If release throws, mediaPlayer stays non-null and state may be left at STOPPED.
                Log.e("error", "IJKPlayer release has error !!!");
            }
            // onStopped is posted after the try block, so the listener hears of the stop whether
            // or not release succeeded.
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null) {
                        playbackListener.onStopped();
                    }
                }
            });
        }
    }

    // Sets the data source by path and prepares asynchronously.
    @Override
    public void setDataSource(String path) {
        Logger.info("InstaIJKPlayer", "setDataSource :" + path);
        if (mediaPlayer != null) {
            try {
                // The screen is kept on during playback and audio goes to the music stream; the
                // volume query below serves only the log line.
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AudioManager audioManager = (AudioManager) contextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + current + " max:" + max);
                mediaPlayer.setDataSource(path);
                // Preparation is started only from INITIALIZED or ERROR. In any other state the
                // source is refused or never prepared, and only an error is logged.
                if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                    mediaPlayer.prepareAsync();
                    state = PlayerState.PREPARING;
                } else {
                    logError(" can't to prepareAsync!!");
                }
            } catch (IOException | IllegalStateException e) {
                // Failures are only printed and the state is left as it was, for example
                // INITIALIZED, so a later call can try again.
                e.printStackTrace();
            }
        }
    }

    // Sets the data source by URI and prepares asynchronously.
    @Override
    public void setDataSource(Context context, Uri uri) {
        // Follows the same steps as the path overload: set the source, then prepare only from
        // INITIALIZED or ERROR.
        Logger.info("InstaIJKPlayer", "setDataSource :" + uri.toString());
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AudioManager audioManager = (AudioManager) contextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + current + " max:" + max);
                mediaPlayer.setDataSource(context, uri);
                // For example, with the state at STARTED, either the else branch logs or the catch
                // prints, and in both cases nothing new is prepared and the state stays STARTED.
                if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                    mediaPlayer.prepareAsync();
                    state = PlayerState.PREPARING;
                } else {
                    logError(" can't to prepareAsync!!");
                }
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    // Sets the data source by file descriptor (offset and length are ignored) and prepares asynchronously.
    @Override
    public void setDataSource(FileDescriptor descriptor, long offset, long length) {
        // The descriptor is logged before the player check, so a null descriptor fails here with a
        // NullPointerException.
        Logger.info("InstaIJKPlayer", "setDataSource :" + descriptor.toString());
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AudioManager audioManager = (AudioManager) contextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + current + " max:" + max);
                mediaPlayer.setDataSource(descriptor);
                if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                    mediaPlayer.prepareAsync();
                    state = PlayerState.PREPARING;
                } else {
                    logError(" can't to prepareAsync!!");
                }
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames the current state and the refused action between separator lines in the error log,
     * giving lines such as "====mState:STARTED can't to start!!".
     */
    private void logError(String info) {
        Logger.error("error", "========================================");
        Logger.error("error", "====mState:" + state + info);
        Logger.error("error", "========================================");
    }

    // Starts playback.
    @Override
    public void start() {
        Logger.info("InstaIJKPlayer", "start");
        if (mediaPlayer != null) {
            // Since the prepared callback already moves to STARTED, in practice this branch runs
            // after a pause or after completion.
            if (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                mediaPlayer.start();
                state = PlayerState.STARTED;
                // onPlaying is posted only when playback was actually started.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (playbackListener != null) {
                            playbackListener.onPlaying();
                        }
                    }
                });
            } else {
                logError(" can't to start!!");
            }
        }

    }

    // Stops playback by seeking to the start and pausing.
    @Override
    public void stop() {
        Logger.info("InstaIJKPlayer", "stop");
        if (mediaPlayer != null) {
            // seekTo(0) runs first and is itself state-guarded, so before preparation it only
            // logs.
            seekTo(0);
            // State is forced to STARTED so the guard in pause() lets the pause through. This is done
            // only when a source has been prepared, so the player ends PAUSED only from those states.
            if (state == PlayerState.PREPARED || state == PlayerState.STARTED
                    || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                state = PlayerState.STARTED;
                pause();
                state = PlayerState.PAUSED;
            }
            // onStopped is posted in every state and, going through the same main-thread queue,
            // arrives after any onPaused that pause() posted.
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null) {
                        playbackListener.onStopped();
                    }
                }
            });
        }
    }

    // Seeks to the given position.
    @Override
    public void seekTo(int position) {
        Logger.info("InstaIJKPlayer", "seekTo :" + position);
        if (mediaPlayer != null) {
            // Seeking is allowed in the same four states that stop() checks; INITIALIZED is
            // treated as an early call and logged at info level, and any other state is logged as
            // an error.
            if (state == PlayerState.PREPARED || state == PlayerState.STARTED
                    || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                Logger.info("InstaIJKPlayer", "onPositionChanged seekTo" + position);
                mediaPlayer.seekTo(position);
                Logger.info("InstaIJKPlayer", "onPositionChanged getCurrentPosition" + mediaPlayer.getCurrentPosition());
            } else {
                if (state == PlayerState.INITIALIZED) {
                    Logger.info("error", "mState:" + state + " can't seekto position!!");
                } else {
                    logError(" can't seekto position!!");
                }
            }
        }
    }

    // Duration, or 0 when not started, paused or completed.
    @Override
    public long getDuration() {
        // Only STARTED, PAUSED and PLAYBACKCOMPLETED return a value, so callers get 0 while
        // preparing or after an error.
        int duration = 0;
        if (mediaPlayer != null) {
            if (state == PlayerState.STARTED || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED) {
                // The player's long milliseconds are narrowed to int, which holds values only up
                // to Integer.MAX_VALUE, 2147483647 ms or about 24.8 days.
                duration = (int) mediaPlayer.getDuration();
            }
        }
        return duration;
    }

    /**
     * Used by run() together with getDuration(); it gives 0 outside the STARTED, PAUSED and
     * PLAYBACKCOMPLETED states.
     */
    public int getCurrentPosition() {
        int position = 0;
        if (mediaPlayer != null) {
            if (state == PlayerState.STARTED || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED) {
                // This int cast follows the same millisecond truncation as getDuration().
                position = (int) mediaPlayer.getCurrentPosition();
            }
        }
        return position;
    }

    // Pauses playback.
    @Override
    public void pause() {
        Logger.info("InstaIJKPlayer", "pause");
        if (mediaPlayer != null) {
            // Only STARTED can be paused; a second pause() while PAUSED is refused and logged, and
            // no onPaused is posted.
            if (state == PlayerState.STARTED) {
                mediaPlayer.pause();
                state = PlayerState.PAUSED;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (playbackListener != null) {
                            playbackListener.onPaused();
                        }
                    }
                });
            } else {
                logError(" can't to pause!!");
            }
        }
    }

    // Resumes playback.
    @Override
    public void resume() {
        Logger.info("InstaIJKPlayer", "resume");
        if (mediaPlayer != null) {
            // Resume uses the same state guard as start(). Unlike start(), it posts onPlaying even when
            // the guard refused to start.
            if (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                mediaPlayer.start();
                state = PlayerState.STARTED;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                }
            });
        }
    }

    /**
     * Queues the runnable on the main-thread handler, so listener callbacks arrive in the order
     * they were posted.
     */
    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void setOnStateChangedListener(ISurfacePlayer.OnStateChangedListener playbackListener) {
        // The posted callbacks read this field when they run, not when they are posted, so a
        // listener set just after a call still receives that call's event, and setting null drops
        // events still pending.
        this.playbackListener = playbackListener;
    }

    @Override
    public void setOnErrorListener(ISurfacePlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setOnPreparedListener(ISurfacePlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setOnSeekCompleteListener(ISurfacePlayer.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    @Override
    public void setOnCompletionListener(ISurfacePlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void setOnBufferingUpdateListener(ISurfacePlayer.OnBufferingUpdateListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }
}
