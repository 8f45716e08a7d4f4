/*
 * Adapts an Android MediaPlayer to the rajawali ISurfacePlayer interface so video can be drawn
 * into a Surface. The constructor creates the player, and a setDataSource overload then loads
 * media and starts asynchronous preparation. The prepared callback moves the tracked state to
 * PREPARED, which lets start, seekTo and resume act. The state field is the shared guard that the
 * control and query methods test and that both they and the MediaPlayer callbacks update. Error
 * and prepared events reach the PlayerListener given at construction as well as the ISurfacePlayer
 * listeners, while play, pause and stop events and a 50 ms position poll go through a main-looper
 * handler.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.insta360.arutils.utils.Logger;

import org.rajawali3d.materials.textures.ISurfacePlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps android.media.MediaPlayer behind ISurfacePlayer and keeps its own PlayerState copy, because
 * MediaPlayer calls made in the wrong state throw IllegalStateException. Each method checks that
 * copy first, then logs and ignores the call if the state does not allow it.
 */
class MediaPlayerWrapper implements Runnable, ISurfacePlayer {

    /**
     * Optional callbacks stored by the setOn... methods; each is checked for null before use, so
     * leaving one unset just drops that event.
     */
    private ISurfacePlayer.OnErrorListener errorListener;
    private ISurfacePlayer.OnPreparedListener preparedListener;
    private ISurfacePlayer.OnSeekCompleteListener seekCompleteListener;
    private ISurfacePlayer.OnCompletionListener completionListener;
    private ISurfacePlayer.OnBufferingUpdateListener bufferingListener;
    private ISurfacePlayer.OnInfoListener infoListener;
    /**
     * Play, pause and stop events reach it through posted runnables; position events come from
     * run() and from the completion callback.
     */
    private ISurfacePlayer.OnStateChangedListener playbackListener;
    /**
     * Bound to the main looper; it carries the 50 ms tick and the posted state events, and
     * destroy() removes the tick from it.
     */
    private Handler handler;
    private MediaPlayer mediaPlayer;
    /**
     * When true, the completion callback restarts playback instead of reporting the end.
     */
    private boolean looping = false;
    /**
     * Applied to both channels each time preparation finishes, so it carries over to a new data
     * source.
     */
    private float volume = 1;
    /**
     * Tracked copy of the MediaPlayer state; the guards test this instead of asking the player.
     */
    private PlayerState state = PlayerState.IDLE;
    /**
     * Last surface given to setSurface; the wrapper releases it when a different surface or null
     * replaces it.
     */
    private Surface surface;
    /**
     * Gets error and prepared events and must supply a Context, because each setDataSource
     * overload calls getContext() on it without a null check.
     */
    private PlayerListener playerListener;

    /**
     * Builds the MediaPlayer at once through initPlayer(), so mediaPlayer is non-null after construction
     * until destroy() clears it. Every listener callback runs on the main looper through handler.
     */
    public MediaPlayerWrapper(PlayerListener playerListener) {
        this.playerListener = playerListener;
        handler = new Handler(Looper.getMainLooper());
        // initPlayer() posts the tick on handler, so handler has to exist before this call.
        initPlayer();
    }

    @Override
    public void run() {
         // Sends a position tick every 50 ms, but only while isPlaying() reports playing. Paused or
         // stopped players send no ticks, yet the loop keeps rescheduling itself until destroy() removes
         // it.
         if (playbackListener != null && isPlaying()) {
            playbackListener.onPositionChanged(getCurrentPosition(), getDuration());
        }
        handler.postDelayed(this, 50);
    }

    @Override
    public String getGyro() {
        // Plain media carries no gyro data, so callers always get null.
        return null;
    }

    @Override
    public void setSurface(Surface surface) {
        // Without a player the new surface is neither stored nor is the old one released.
        if (mediaPlayer != null) {
            // Releases the old surface unless the very same object is passed again. Example:
            // setSurface(a) then setSurface(b) releases a, setSurface(a) twice keeps a, and
            // setSurface(null) releases a.
            if (this.surface != null && !(surface != null && this.surface.equals(surface))) {
                this.surface.release();
                Logger.verbose("InstaMediaPlayer", "Surface release");
            }
            this.surface = surface;
            Logger.verbose("InstaMediaPlayer", "=========================");
            Logger.verbose("InstaMediaPlayer", "setSurface:" + this.surface);
            Logger.verbose("InstaMediaPlayer", "=========================");
            // Passed on even when null, which leaves the MediaPlayer with no video output.
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        // The real player is asked only in these states; in any other tracked state the answer is
        // false without a call.
        if (mediaPlayer != null && (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED)) {
            // Any throwable from the player is swallowed and the method returns false.
            try {
                isPlaying = mediaPlayer.isPlaying();
            } catch (Throwable t) {
            }
        }
        return isPlaying;
    }


    @Override
    public void destroy() {
        Logger.info("InstaMediaPlayer", "destroy");
        if (mediaPlayer != null) {
            if (handler != null) {
                // Removing the tick first stops run() from polling a player that is about to be
                // released.
                handler.removeCallbacks(this);
            }
            try {
                // stop() throws IllegalStateException in states that do not allow it; that is
                // logged and release still goes ahead.
                try {
                    this.mediaPlayer.stop();
                    state = PlayerState.STOPPED;
                } catch (IllegalStateException e) {
                    Logger.error("error", "MediaPlayer stop has error !!!");
                }
                // The callbacks are detached before release so the old player stops calling into
                // this wrapper.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.release();
                state = PlayerState.IDLE;
                // With mediaPlayer null, later control calls do nothing until initPlayer() builds
                // a new player.
                mediaPlayer = null;
            } catch (Exception e) {
                Logger.error("error", "MediaPlayer release has error !!!");
            }
            // onStopped is posted whenever a player existed, even if release threw.
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null)
                        playbackListener.onStopped();
                }
            });
        }
    }


    @Override
    public void initPlayer() {
        // Each call posts another copy of this Runnable without removing the old one. Calling initPlayer()
        // again after construction makes position ticks arrive more often.
        handler.postDelayed(this, 50);
        // A previous player is stopped and released before its replacement is created; its
        // listeners are not cleared first.
        if (mediaPlayer != null) {
            try {
                try {
                    mediaPlayer.stop();
                    state = PlayerState.STOPPED;
                } catch (IllegalStateException e) {
                    Logger.error("error", "MediaPlayer stop has error !!!");
                }
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                Logger.error("error", "MediaPlayer release has error !!!");
            }
        }
        mediaPlayer = new MediaPlayer();
        // A new MediaPlayer is really IDLE. It is marked INITIALIZED because setDataSource comes
        // next, and the setDataSource overloads only call prepareAsync from INITIALIZED or ERROR.
        state = PlayerState.INITIALIZED;
        // ERROR makes start, pause and seekTo refuse, while setDataSource is still allowed to
        // prepare again.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Logger.info("InstaMediaPlayer", "(what, extra)=(" + what + "," + extra +")");
                state = PlayerState.ERROR;
                if (playerListener != null) {
                    playerListener.onError(what, extra);
                }
                if (errorListener != null) {
                    errorListener.onError(MediaPlayerWrapper.this, what, extra);
                }
                // Returning false means MediaPlayer also calls the completion listener after an
                // error; that callback keeps ERROR and reports the end.
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Logger.info("InstaMediaPlayer", "onCompletion:" + isPlaying());
                // With looping on, playback restarts through start(), which accepts PLAYBACKCOMPLETED.
                // Listeners are not told the clip ended. With looping off, a final tick with
                // position equal to duration lets a progress bar reach its end.
                if (state != PlayerState.ERROR) {
                    state = PlayerState.PLAYBACKCOMPLETED;
                }
                if (looping && state != PlayerState.ERROR) {
                    start();
                    state = PlayerState.STARTED;
                } else {
                    if (playbackListener != null) {
                        // getDuration() reads the player here because the state is now
                        // PLAYBACKCOMPLETED; after an error it returns 0, so the final tick is (0,
                        // 0).
                        playbackListener.onPositionChanged(getDuration(), getDuration());
                    }
                    if (completionListener != null) {
                        completionListener.onCompletion(MediaPlayerWrapper.this);
                    }
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Logger.info("InstaMediaPlayer", "onSeekComplete:" + isPlaying());
                // Seek completion goes only to the ISurfacePlayer listener; PlayerListener is not
                // told.
                if (seekCompleteListener != null)
                    seekCompleteListener.onSeekComplete(MediaPlayerWrapper.this);
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.info("InstaMediaPlayer", "setOnPreparedListener:" + isPlaying());
                // From here on start(), seekTo() and resume() accept the player, though
                // getDuration() and getCurrentPosition() still return 0 until playback starts.
                state = PlayerState.PREPARED;
                mediaPlayer.setVolume(volume, volume);
                if (playerListener != null) {
                    playerListener.onPrepared();
                }
                if (preparedListener != null)
                    preparedListener.onPrepared(MediaPlayerWrapper.this);
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (infoListener != null)
                    infoListener.onInfo(MediaPlayerWrapper.this, what, extra);
                // Returning false reports the info event as not handled.
                return false;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingListener != null)
                    bufferingListener.onBufferingUpdate(MediaPlayerWrapper.this, percent);
            }
        });
    }

    @Override
    public void setDataSource(String s) {
        Logger.info("InstaMediaPlayer", "setDataSource :" + s);
        if (mediaPlayer != null) {
            try {
                // Screen-on and the music stream type are set before prepareAsync, which is when
                // MediaPlayer uses the stream type.
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Log the current and maximum music stream volume
                AudioManager audioManager = (AudioManager) playerListener.getContext().getSystemService(Context.AUDIO_SERVICE);
                int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + currentVolume + " max:" + maxStreamVolume);
                mediaPlayer.setDataSource(s);
                // Prepare is only attempted from INITIALIZED or ERROR. A second data source set on
                // an already prepared player makes setDataSource throw, which is caught below.
                if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                    // Preparation runs in the background; until onPrepared switches the state,
                    // start() or seekTo() only log and are ignored.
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
     * Same steps as setDataSource(String), with a content or file Uri.
     */
    @Override
    public void setDataSource(Context context, Uri uri) {
        // uri is used for logging before any check, so it must be non-null.
        Logger.info("InstaMediaPlayer", "setDataSource :" + uri.toString());
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Log the current and maximum music stream volume
                AudioManager audioManager = (AudioManager) playerListener.getContext().getSystemService(Context.AUDIO_SERVICE);
                int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + currentVolume + " max:" + maxStreamVolume);
                mediaPlayer.setDataSource(context, uri);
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
     * Same steps as setDataSource(String), with a byte range of an open file descriptor.
     */
    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        // fd is used for logging before any check, so it must be non-null.
        Logger.info("InstaMediaPlayer", "setDataSource :" + fd.toString());
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Log the current and maximum music stream volume
                AudioManager audioManager = (AudioManager) playerListener.getContext().getSystemService(Context.AUDIO_SERVICE);
                int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + currentVolume + " max:" + maxStreamVolume);
                // offset and length select the byte range inside fd that MediaPlayer reads as the
                // media.
                mediaPlayer.setDataSource(fd, offset, length);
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
     * Prints the tracked state before the message, e.g. "====mState:PREPARING can't to start!!"
     * when start() comes before preparation finishes.
     */
    private void logError(String s) {
        Logger.error("error", "========================================");
        Logger.error("error", "====mState:" + state + s);
        Logger.error("error", "========================================");
    }

    @Override
    public void start() {
        Logger.info("InstaMediaPlayer", "start");
        if (mediaPlayer != null) {
            // STARTED itself is refused, so a second start() logs an error and sends no second
            // onPlaying.
            if (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                mediaPlayer.start();
                state = PlayerState.STARTED;
                // Posted so onPlaying reaches listeners through the main-looper handler after the
                // state is already STARTED.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (playbackListener != null)
                            playbackListener.onPlaying();
                    }
                });
            } else {
                logError(" can't to start!!");
            }
        }
    }

    @Override
    public void stop() {
        Logger.info("InstaMediaPlayer", "stop");
        if (mediaPlayer != null) {
            // Stopping rewinds to the start and pauses instead of stopping the MediaPlayer
            seekTo(0);
            if (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                // The state is forced to STARTED so pause() passes its guard even from PAUSED or
                // PLAYBACKCOMPLETED. Example: after completion, stop() seeks to 0, pauses, and
                // listeners get onPaused and then onStopped, in posting order.
                state = PlayerState.STARTED;
                pause();
                state = PlayerState.PAUSED;
            }

            // onStopped is posted whatever the state, even when nothing was playing.
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null)
                        playbackListener.onStopped();
                }
            });
        }
    }

    @Override
    public void seekTo(int position) {
        Logger.info("InstaMediaPlayer", "seekTo :" + position);
        if (mediaPlayer != null) {
            if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                Logger.info("InstaMediaPlayer", "onPositionChanged seekTo" + position);
                // MediaPlayer.seekTo returns before the seek ends, so the position logged next may
                // still be the old one; the end of the seek arrives through onSeekComplete.
                mediaPlayer.seekTo(position);
                Logger.info("InstaMediaPlayer", "onPositionChanged getCurrentPosition" + mediaPlayer.getCurrentPosition());
            } else if (state == PlayerState.INITIALIZED) {
                Logger.info("error", "mState:" + state + " can't seekto position!!");
            } else {
                logError(" can't seekto position!!");
            }
        }
    }

    @Override
    public long getDuration() {
        long duration = 0;
        if (mediaPlayer != null) {
            // In PREPARED the duration is still reported as 0 even though the media is loaded.
            if (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                duration = mediaPlayer.getDuration();
            }
            duration = (int) duration;
        }
        return duration;
    }

    public int getCurrentPosition() {
        int position = 0;
        if (mediaPlayer != null) {
            // Same state rule as getDuration(), so the position reads 0 before the first start.
            if (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED)
                position = mediaPlayer.getCurrentPosition();
        }
        return position;
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            // Only STARTED can be paused; pausing twice logs an error and posts no second
            // onPaused.
            if (state == PlayerState.STARTED) {
                mediaPlayer.pause();
                state = PlayerState.PAUSED;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (playbackListener != null)
                            playbackListener.onPaused();
                    }
                });
            } else {
                logError(" can't to pause!!");
            }
        }
    }

    @Override
    public void resume() {
        Logger.info("InstaMediaPlayer", "resume");
        if (mediaPlayer != null) {
            // Unlike start(), this sends onPlaying even when the state did not allow a start, so
            // listeners can hear "playing" while nothing plays.
            if (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACKCOMPLETED) {
                mediaPlayer.start();
                state = PlayerState.STARTED;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null)
                        playbackListener.onPlaying();
                }
            });
        }
    }

    private void post(Runnable runnable) {
        // Events queued here reach listeners on the main looper in the order they were posted.
        handler.post(runnable);
    }

    @Override
    public void setOnStateChangedListener(ISurfacePlayer.OnStateChangedListener playbackListener) {
        // Posted runnables read this field when they run, so a listener set before they run still
        // gets the event.
        this.playbackListener = playbackListener;
    }

    @Override
    public void setOnErrorListener(ISurfacePlayer.OnErrorListener errorListener) {
        // Called from the MediaPlayer error callback after PlayerListener.onError and after the
        // state is already ERROR.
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
        // Not called when looping restarts playback, only when the clip ends or after an error.
        this.completionListener = completionListener;
    }

    @Override
    public void setOnBufferingUpdateListener(ISurfacePlayer.OnBufferingUpdateListener bufferingListener) {
        // percent is passed on exactly as MediaPlayer reports it.
        this.bufferingListener = bufferingListener;
    }

}
