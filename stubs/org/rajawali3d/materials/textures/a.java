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
public interface a {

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

    void a(h playbackListener);

    void a(c_2 errorListener);

    void a(e preparedListener);

    void a(g seekCompleteListener);

    void a(b completionListener);

    void a(a_2 bufferingListener);

    /** Buffering listener. */
    interface a_2 {
        void onBufferingUpdate(a player, int percent);
    }

    /** Completion listener. */
    interface b {
        void onCompletion(a player);
    }

    /** Error listener. */
    interface c_2 {
        boolean onError(a player, int what, int extra);
    }

    /** Info listener. */
    interface d {
        void a(a player, int what, int extra);
    }

    /** Prepared listener. */
    interface e {
        void onPrepared(a player);
    }

    /** Rendering frame-rate listener. */
    interface f {
        void a(a player, int fps);
    }

    /** Seek-complete listener. */
    interface g {
        void onSeekComplete(a player);
    }

    /** Playback listener. */
    interface h {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onPositionChanged(long position, long duration);
    }
}
