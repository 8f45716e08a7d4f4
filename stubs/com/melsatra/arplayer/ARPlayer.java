package com.melsatra.arplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native panorama/AR player (libarplayer, not available): it hands files and
 * URLs on to android.media.MediaPlayer and passes its callbacks through. Frames pushed into a
 * CustomSource are only collected; the gyro track of a panoramic file is empty. Options are kept
 * but have no effect.
 */
public class ARPlayer {
    private static final int MEDIA_ERROR_IO = MediaPlayer.MEDIA_ERROR_IO;

    public interface OnPreparedListener {
        void onPrepared(ARPlayer player);
    }

    public interface OnErrorListener {
        void onError(ARPlayer player, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(ARPlayer player);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(ARPlayer player);
    }

    public interface OnInfoListener {
        boolean onInfo(ARPlayer player, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(ARPlayer player, int percent);
    }

    public interface OnRenderingFpsUpdateListener {
        void onRenderingFpsUpdate(ARPlayer player, int fps);
    }

    /** A stream of encoded frames that the caller pushes in; put(null, 0, 0) ends it. */
    public static class CustomSource {
        private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
        private boolean mEnded;

        public synchronized void put(byte[] data, int offset, int size) {
            if (data == null) {
                mEnded = true;
            } else {
                mData.write(data, offset, size);
            }
        }
    }

    private final MediaPlayer mPlayer = new MediaPlayer();
    private final Map<String, Boolean> mOptions = new HashMap<String, Boolean>();
    private CustomSource mCustomSource;
    private OnErrorListener mErrorListener;

    public ARPlayer(Context context, Looper looper) {
    }

    public void setOption(String name, boolean value) {
        mOptions.put(name, value);
    }

    public void setCustomSource(CustomSource source) {
        mCustomSource = source;
    }

    public void setDataSource(String path) {
        try {
            mPlayer.setDataSource(path);
        } catch (IOException e) {
            reportError();
        }
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mPlayer.setDataSource(context, uri);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            mPlayer.setDataSource(fd, offset, length);
        } catch (IOException e) {
            reportError();
        }
    }

    private void reportError() {
        if (mErrorListener != null) {
            mErrorListener.onError(this, MEDIA_ERROR_IO, 0);
        }
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(ARPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mErrorListener = listener;
        mPlayer.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onError(ARPlayer.this, what, extra);
                return true;
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(ARPlayer.this);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(listener == null ? null : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(ARPlayer.this);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(ARPlayer.this, what, extra);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(ARPlayer.this, percent);
            }
        });
    }

    /** MediaPlayer reports no rendering rate: the listener is never called. */
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener listener) {
    }

    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stop() {
        mPlayer.stop();
    }

    public void reset() {
        mPlayer.reset();
        mCustomSource = null;
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    /** The gyro data of the file, UTF-8; MediaPlayer reads none. */
    public ByteBuffer getGyro() {
        return ByteBuffer.allocate(0);
    }
}
