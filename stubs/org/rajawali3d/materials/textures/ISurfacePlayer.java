package org.rajawali3d.materials.textures;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.FileDescriptor;

/**
 * Stand-in for the media-player interface that the panorama SDK's build of Rajawali adds beside
 * its streaming texture (absent from the served Rajawali 1.1.970). It keeps the obfuscated names
 * that the SDK's players and their callers use; the members are the ones they call.
 */
public interface ISurfacePlayer {

    /** Creates the underlying player. */
    void b();

    void a(Surface surface);

    Surface c();

    /** Whether it is playing. */
    boolean d();

    /** The data source. */
    String e();

    /** Releases the player. */
    void f();

    void a(String path);

    void a(Context context, Uri uri);

    void a(FileDescriptor fd, long offset, long length);

    /** Start. */
    void g();

    /** Stop. */
    void h();

    /** Seek to position (ms). */
    void a(int position);

    /** Duration (ms). */
    long i();

    /** Position (ms). */
    int getCurrentPosition();

    /** Pause. */
    void k();

    /** Resume. */
    void l();

    void a(OnStateChangedListener playbackListener);

    void a(OnErrorListener errorListener);

    void a(OnPreparedListener preparedListener);

    void a(OnSeekCompleteListener seekCompleteListener);

    void a(OnCompletionListener completionListener);

    void a(OnBufferingUpdateListener bufferingListener);

    /** Buffering listener. */
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(ISurfacePlayer player, int percent);
    }

    /** Completion listener. */
    interface OnCompletionListener {
        void onCompletion(ISurfacePlayer player);
    }

    /** Error listener. */
    interface OnErrorListener {
        boolean onError(ISurfacePlayer player, int what, int extra);
    }

    /** Info listener. */
    interface OnInfoListener {
        void a(ISurfacePlayer player, int what, int extra);
    }

    /** Prepared listener. */
    interface OnPreparedListener {
        void onPrepared(ISurfacePlayer player);
    }

    /** Rendering frame-rate listener. */
    interface OnRenderingFpsUpdateListener {
        void a(ISurfacePlayer player, int fps);
    }

    /** Seek-complete listener. */
    interface OnSeekCompleteListener {
        void onSeekComplete(ISurfacePlayer player);
    }

    /** Playback listener. */
    interface OnStateChangedListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onPositionChanged(long position, long duration);
    }
}
