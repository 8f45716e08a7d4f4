/*
 * Adapts the ARPlayer engine to the Rajawali ISurfacePlayer interface, keeping its own PlayerState
 * copy that gates the playback commands and is advanced by the engine's callbacks. The constructor
 * builds a main-looper Handler and calls initPlayer, which creates the engine, wires each engine
 * callback to the PlayerListener and the matching Rajawali listener, and starts a 50 ms
 * self-rescheduling run loop that reports position. A caller sets a data source, which triggers
 * prepareAsync; onPrepared moves the state to PREPARED, after which start, pause, seekTo and stop
 * are accepted. destroy tears the engine down and removes the loop.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.melsatra.arplayer.ARPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import com.melsatra.insta360.arutils.utils.Logger;

/**
 * InstaARPlayer adapter
 */
class ARPlayerAdapter implements Runnable, org.rajawali3d.materials.textures.ISurfacePlayer {

    /**
     * Engine instance; null after destroy, and the methods that use it check it for null first.
     */
    private ARPlayer player;
    private PlayerListener playerListener;
    /**
     * Last surface handed to the engine; setSurface releases it when it is replaced by a different
     * surface or by null.
     */
    private Surface surface;
    /**
     * Main-looper handler that runs the position loop and delivers the state-listener callbacks
     * posted by start, pause, resume, stop and destroy.
     */
    private Handler handler;
    private boolean looping = false;
    private float volume = 1.0f;
    /**
     * Mirrored lifecycle state. setState refuses to leave ERROR, but initPlayer, destroy and
     * setDataSource assign it directly, so rebuilding the engine or preparing a new source is the
     * way out of ERROR.
     */
    private PlayerState state = PlayerState.IDLE;

    /**
     * Rajawali listeners, one per callback kind, assigned by the setters below and read by the
     * engine callbacks wired in initPlayer; any may be null and each use is null-checked.
     */
    private org.rajawali3d.materials.textures.ISurfacePlayer.OnStateChangedListener playbackListener;
    private org.rajawali3d.materials.textures.ISurfacePlayer.OnPreparedListener preparedListener;
    private org.rajawali3d.materials.textures.ISurfacePlayer.OnErrorListener errorListener;
    private org.rajawali3d.materials.textures.ISurfacePlayer.OnSeekCompleteListener seekCompleteListener;
    private org.rajawali3d.materials.textures.ISurfacePlayer.OnCompletionListener completionListener;
    private org.rajawali3d.materials.textures.ISurfacePlayer.OnBufferingUpdateListener bufferingListener;
    private org.rajawali3d.materials.textures.ISurfacePlayer.OnRenderingFpsUpdateListener renderListener;
    private org.rajawali3d.materials.textures.ISurfacePlayer.OnInfoListener infoListener;

    /**
     * The handler is created before initPlayer, which needs it both for the run loop and for the
     * engine's looper.
     */
    public ARPlayerAdapter(PlayerListener playerListener) {
        this.playerListener = playerListener;
        handler = new Handler(Looper.getMainLooper());
        initPlayer();
    }

    public PlayerListener getPlayerListener() {
        return playerListener;
    }

    @Override
    public void initPlayer() {
        // Starts the position loop implemented by run, with the first tick after 50 ms.
        handler.postDelayed(this, 50);
        // An existing engine is stopped and released before a replacement is made; a stop failure
        // is logged and release still runs.
        if (player != null) {
            try {
                try {
                    player.stop();
                    setState(PlayerState.STOPPED);
                } catch (IllegalStateException e) {
                    Logger.error("error", "InstaARPlayer stop has error !!!");
                }
                player.release();
                player = null;
            } catch (Exception e) {
                Logger.error("error", "InstaARPlayer release has error !!!");
            }
        }
        // The engine gets the main looper taken from the handler; state becomes INITIALIZED by
        // direct assignment, bypassing setState, so even an ERROR state is reset here.
        player = new ARPlayer(null, handler.getLooper());
        state = PlayerState.INITIALIZED;
        player.setOnErrorListener(new ARPlayer.OnErrorListener() {
            @Override
            public void onError(ARPlayer arPlayer, int what, int extra) {
                Logger.info("InstaARPlayer", "(what, extra)=(" + what + "," + extra + ")");
                // ERROR is set before notifying, and from then on setState refuses every
                // transition until state is assigned directly again.
                setState(PlayerState.ERROR);
                if (getPlayerListener() != null) {
                    getPlayerListener().onError(what, extra);
                }
                if (errorListener != null) {
                    errorListener.onError(ARPlayerAdapter.this, what, extra);
                }
            }
        });
        player.setOnCompletionListener(new ARPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ARPlayer arPlayer) {
                Logger.info("InstaARPlayer", "onCompletion:" + arPlayer.isPlaying());
                // Marking PLAYBACKCOMPLETED first is what lets seekTo accept the rewind below.
                setState(PlayerState.PLAYBACKCOMPLETED);
                // Looping: rewind to 0 and mark STARTED; no completion callback or final position
                // goes out.
                if (looping) {
                    ARPlayerAdapter.this.seekTo(0);
                    setState(PlayerState.STARTED);
                } else {
                    // Not looping: rewind, then force STARTED so pause passes its STARTED-only
                    // check, leaving the engine paused at 0 in PAUSED. The state listener then
                    // gets position equal to duration, e.g. (12000, 12000), so a progress display
                    // ends full before completionListener fires.
                    if (player != null) {
                        ARPlayerAdapter.this.seekTo(0);
                        setState(PlayerState.STARTED);
                        ARPlayerAdapter.this.pause();
                        setState(PlayerState.PAUSED);
                    }
                    if (playbackListener != null) {
                        playbackListener.onPositionChanged(ARPlayerAdapter.this.getDuration(), ARPlayerAdapter.this.getDuration());
                    }
                    if (completionListener != null) {
                        completionListener.onCompletion(ARPlayerAdapter.this);
                    }
                }
            }
        });
        player.setOnSeekCompleteListener(new ARPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(ARPlayer arPlayer) {
                Logger.info("InstaARPlayer", "onSeekComplete:" + arPlayer.isPlaying());
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(ARPlayerAdapter.this);
                }
            }
        });
        // PREPARED unlocks start, seekTo and stop; the PlayerListener hears first, then the
        // Rajawali listener.
        player.setOnPreparedListener(new ARPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ARPlayer arPlayer) {
                Logger.info("InstaARPlayer", "setOnPreparedListener:" + arPlayer.isPlaying());
                setState(PlayerState.PREPARED);
                if (getPlayerListener() != null) {
                    getPlayerListener().onPrepared();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(ARPlayerAdapter.this);
                }
            }
        });
        player.setOnInfoListener(new ARPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(ARPlayer arPlayer, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(ARPlayerAdapter.this, what, extra);
                }
                // Returns false for every info event, whether or not a listener was set.
                return false;
            }
        });
        player.setOnBufferingUpdateListener(new ARPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(ARPlayer arPlayer, int bufferingProgress) {
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(ARPlayerAdapter.this, bufferingProgress);
                }
            }
        });
        player.setOnRenderingFpsUpdateListener(new ARPlayer.OnRenderingFpsUpdateListener() {
            @Override
            public void onRenderingFpsUpdate(ARPlayer arPlayer, int fps) {
                if (renderListener != null) {
                    renderListener.onRenderingFpsUpdate(ARPlayerAdapter.this, fps);
                }
            }
        });
    }

    /**
     * Guards transitions: once ERROR is set, every call here is ignored and logged with the
     * rejected target state.
     */
    private void setState(PlayerState state) {
        if (this.state != PlayerState.ERROR) {
            this.state = state;
        } else logError(" can't set player state to " + state);
    }

    @Override
    public void run() {
        // Position updates are sent only while actually playing; the loop keeps rescheduling
        // itself regardless until destroy() removes it.
        if (playbackListener != null && isPlaying()) {
            playbackListener.onPositionChanged(getCurrentPosition(), getDuration());
        }
        handler.postDelayed(this, 50);
    }

    @Override
    public void setSurface(Surface surface) {
        if (player != null) {
            // The old surface is released only when replaced by null or by a surface that is not
            // equal; setting the same surface again keeps it alive. With no engine, nothing is
            // stored at all.
            if (this.surface != null && (surface == null || !this.surface.equals(surface))) {
                this.surface.release();
                Logger.verbose("InstaARPlayer", "Surface release");
            }
            this.surface = surface;
            Logger.verbose("InstaARPlayer", "=========================");
            Logger.verbose("InstaARPlayer", "setSurface:" + this.surface);
            Logger.verbose("InstaARPlayer", "=========================");
            player.setSurface(surface);
        }
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            if (state == PlayerState.STARTED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED) {
                return player.isPlaying();
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public String getGyro() {
        // Returns the gyro data decoded as UTF-8 text, or null when no player exists or decoding
        // fails.
        return player != null ? decodeUtf8(player.getGyro()) : null;
    }

    /**
     * Decodes the whole remaining buffer as UTF-8, then flips it so it can be read again from the
     * start: after decoding, position equals limit, and flip sets limit to that position and
     * position to 0. Malformed input or a null buffer ends in the catch and yields null.
     */
    private static String decodeUtf8(ByteBuffer bufferData) {
        Charset charset;
        CharsetDecoder decoder;
        CharBuffer charBuffer;
        try {
            charset = Charset.forName("UTF-8");
            decoder = charset.newDecoder();
            charBuffer = decoder.decode(bufferData);
            ((Buffer) bufferData).flip();
            return charBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the position loop, stops the engine, detaches all seven engine callbacks so none
     * reaches this adapter afterwards, releases it and returns state to IDLE. onStopped is posted
     * even if release threw; with no engine, nothing happens.
     */
    @Override
    public void destroy() {
        Logger.info("InstaARPlayer", "destroy");
        if (player != null) {
            if (handler != null) {
                handler.removeCallbacks(this);
            }
            try {
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                    Logger.error("error", "InstaARPlayer stop has error !!!");
                }
                player.setOnPreparedListener(null);
                player.setOnErrorListener(null);
                player.setOnCompletionListener(null);
                player.setOnSeekCompleteListener(null);
                player.setOnInfoListener(null);
                player.setOnRenderingFpsUpdateListener(null);
                player.setOnBufferingUpdateListener(null);
                player.release();
                state = PlayerState.IDLE;
                player = null;
            } catch (Exception e) {
                Logger.error("error", "InstaARPlayer release has error !!!");
            }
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

    @Override
    public void setDataSource(String path) {
        Logger.info("InstaARPlayer", "setDataSource :" + path);
        if (player != null) {
            if (getPlayerListener() != null) {
                // Stream volumes are read only for logging; they do not affect playback.
                AudioManager audioManager = ((AudioManager) getPlayerListener().getContext().getSystemService(Context.AUDIO_SERVICE));
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + currentVolume + " max:" + maxVolume);
            }
            // If the engine rejects the source with IllegalStateException, the method returns
            // without preparing and state stays as it was.
            try {
                player.setDataSource(path);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            }
            // Preparation starts only from INITIALIZED or ERROR; PREPARING is assigned directly,
            // so it also clears ERROR. PREPARED arrives later through onPrepared.
            if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                player.prepareAsync();
                state = PlayerState.PREPARING;
            } else {
                logError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        // uri must be non-null: it is logged before the engine check.
        Logger.info("InstaARPlayer", "setDataSource :" + uri.toString());
        if (player != null) {
            if (getPlayerListener() != null) {
                AudioManager audioManager = ((AudioManager) getPlayerListener().getContext().getSystemService(Context.AUDIO_SERVICE));
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + currentVolume + " max:" + maxVolume);
            }
            try {
                player.setDataSource(context, uri);
            } catch (IOException | IllegalStateException e) {
                // A failed setDataSource is logged and preparing is skipped.
                e.printStackTrace();
                return;
            }
            if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                player.prepareAsync();
                state = PlayerState.PREPARING;
            } else {
                logError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        // fd must be non-null: it is logged before the engine check.
        Logger.info("InstaARPlayer", "setDataSource :" + fd.toString());
        if (player != null) {
            if (getPlayerListener() != null) {
                AudioManager audioManager = ((AudioManager) getPlayerListener().getContext().getSystemService(Context.AUDIO_SERVICE));
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.info("AudioManager", "current:" + currentVolume + " max:" + maxVolume);
            }
            try {
                player.setDataSource(fd, offset, length);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            }
            if (state == PlayerState.INITIALIZED || state == PlayerState.ERROR) {
                player.prepareAsync();
                state = PlayerState.PREPARING;
            } else {
                logError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void start() {
        Logger.info("InstaARPlayer", "start");
        if (player != null) {
            // Accepted from PREPARED, PAUSED or PLAYBACKCOMPLETED; onPlaying is posted to the main
            // looper, so when called on the main thread the listener runs after this call returns.
            if (state == PlayerState.PREPARED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED) {
                player.start();
                setState(PlayerState.STARTED);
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

    @Override
    public void stop() {
        Log.i("InstaARPlayer", "stop");
        if (player != null) {
            // Rewinds first, then uses the same STARTED-then-pause sequence as completion, so the
            // engine is paused at 0 rather than stopped; from PREPARED, for example, state goes
            // PREPARED, STARTED, PAUSED, with onPaused and then onStopped posted.
            seekTo(0);
            if (state == PlayerState.PREPARED
                    || state == PlayerState.STARTED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED) {
                setState(PlayerState.STARTED);
                pause();
                setState(PlayerState.PAUSED);
            }
            // onStopped is posted whenever an engine exists, even if the state check above failed.
            post(new Runnable() {
                public void run() {
                    if (playbackListener != null) {
                        playbackListener.onStopped();
                    }
                }
            });
        }
    }

    @Override
    public void seekTo(int position) {
        Logger.info("InstaARPlayer", "seekTo :" + position);
        if (player != null) {
            // Seeking is allowed from PREPARED, STARTED, PAUSED or PLAYBACKCOMPLETED; a seek in
            // INITIALIZED, e.g. stop before preparation, gets a plain info log instead of the
            // error banner.
            if (state == PlayerState.PREPARED
                    || state == PlayerState.STARTED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED) {
                Logger.info("InstaARPlayer", "onPositionChanged seekTo" + position);
                player.seekTo(position);
                Logger.info("InstaARPlayer", "onPositionChanged getCurrentPosition" + player.getCurrentPosition());
            } else {
                if (state == PlayerState.INITIALIZED) {
                    Logger.info("error", "mState:" + state + " can't seekto position!!");
                } else {
                    logError(" can't seekto position!!");
                }
            }
        }
    }

    /**
     * Prints the message between banner lines, prefixed with the current state.
     */
    private void logError(String errorMsg) {
        Logger.error("error", "========================================");
        Logger.error("error", "====" + "mState:" + state + errorMsg);
        Logger.error("error", "========================================");
    }

    @Override
    public long getDuration() {
        // Without an engine both duration and position read as 0.
        return player != null ? (int) player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public void pause() {
        Logger.info("InstaARPlayer", "pause");
        if (player != null) {
            // Only STARTED can pause, which is why stop and completion set STARTED just before
            // calling it.
            if (state == PlayerState.STARTED) {
                player.pause();
                setState(PlayerState.PAUSED);
                post(new Runnable() {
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

    @Override
    public void resume() {
        Logger.info("InstaARPlayer", "resume");
        if (player != null) {
            // Unlike start, onPlaying is posted even when the state check fails and nothing was
            // started.
            if (state == PlayerState.PREPARED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACKCOMPLETED) {
                player.start();
                setState(PlayerState.STARTED);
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
     * Listener notifications from the commands all go through the main-looper handler.
     */
    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void setOnStateChangedListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnStateChangedListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void setOnErrorListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setOnPreparedListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setOnSeekCompleteListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    @Override
    public void setOnCompletionListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void setOnBufferingUpdateListener(org.rajawali3d.materials.textures.ISurfacePlayer.OnBufferingUpdateListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }
}
