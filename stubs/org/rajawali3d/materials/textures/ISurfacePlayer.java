package org.rajawali3d.materials.textures;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.FileDescriptor;

/**
 * Stand-in for the media-player interface that the panorama SDK's build of Rajawali adds beside
 * its streaming texture (absent from the served Rajawali 1.1.970): a player that draws into the
 * texture's Surface. The members are the ones the SDK's players and their callers use.
 */
public interface ISurfacePlayer {

    /** Creates the underlying player, replacing one made before. */
    void initPlayer();

    void setSurface(Surface surface);

    Surface getSurface();

    boolean isPlaying();

    /** The gyro data as text, or null when the player has none. */
    String getGyro();

    /** Releases the player. */
    void destroy();

    void setDataSource(String path);

    void setDataSource(Context context, Uri uri);

    void setDataSource(FileDescriptor fd, long offset, long length);

    void start();

    void stop();

    /** Position in ms. */
    void seekTo(int position);

    /** In ms. */
    long getDuration();

    /** In ms. */
    int getCurrentPosition();

    void pause();

    void resume();

    void setOnStateChangedListener(OnStateChangedListener playbackListener);

    void setOnErrorListener(OnErrorListener errorListener);

    void setOnPreparedListener(OnPreparedListener preparedListener);

    void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener);

    void setOnCompletionListener(OnCompletionListener completionListener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener bufferingListener);

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(ISurfacePlayer player, int percent);
    }

    interface OnCompletionListener {
        void onCompletion(ISurfacePlayer player);
    }

    interface OnErrorListener {
        boolean onError(ISurfacePlayer player, int what, int extra);
    }

    interface OnInfoListener {
        void onInfo(ISurfacePlayer player, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(ISurfacePlayer player);
    }

    interface OnRenderingFpsUpdateListener {
        void onRenderingFpsUpdate(ISurfacePlayer player, int fps);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(ISurfacePlayer player);
    }

    /** Playback state changes and position ticks. */
    interface OnStateChangedListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onPositionChanged(long position, long duration);
    }
}
