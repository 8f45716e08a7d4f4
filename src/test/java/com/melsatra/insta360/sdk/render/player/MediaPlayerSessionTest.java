package com.melsatra.insta360.sdk.render.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The panorama SDK's texture players, made by MediaPlayer2's session controller. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerSessionTest {
    private static final String VIDEO = "/sdcard/DCIM/pano.mp4";

    private final List<String> events = new ArrayList<>();
    private ISurfacePlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(12000, 0));
        player = create(MediaPlayer2.SessionController.TYPE_WRAPPER);
    }

    private ISurfacePlayer create(int type) {
        ISurfacePlayer player = new MediaPlayer2.SessionController(type).create(new PlayerListener() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void onPrepared() {
                events.add("prepared");
            }

            @Override
            public void onError(int what, int extra) {
                events.add("error " + what);
            }
        });
        player.setOnStateChangedListener(new ISurfacePlayer.OnStateChangedListener() {
            @Override
            public void onPlaying() {
                events.add("playing");
            }

            @Override
            public void onPaused() {
                events.add("paused");
            }

            @Override
            public void onStopped() {
                events.add("stopped");
            }

            @Override
            public void onPositionChanged(long position, long duration) {
                if (position == duration) {
                    events.add("end " + position);
                }
            }
        });
        return player;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preparesAndPlaysAVideoFile() {
        final ISurfacePlayer[] prepared = new ISurfacePlayer[1];
        player.setOnPreparedListener(new ISurfacePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ISurfacePlayer mp) {
                prepared[0] = mp;
            }
        });
        player.setDataSource(VIDEO);
        idle();
        assertSame(player, prepared[0]);
        assertEquals("prepared", events.get(0));

        player.start();
        idle();
        assertTrue(player.isPlaying());
        assertEquals(12000, player.getDuration());
        assertEquals("playing", events.get(1));
    }

    @Test
    public void callsThatTheStateDoesNotAllowAreRefused() {
        // not prepared yet: no start, and no duration
        player.start();
        idle();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getDuration());
        assertTrue(events.isEmpty());

        player.setDataSource(VIDEO);
        idle();
        // prepared but never started: the duration still reads 0
        assertEquals(0, player.getDuration());
        player.start();
        player.pause();
        player.pause();
        idle();
        assertEquals("[prepared, playing, paused]", events.toString());
        assertFalse(player.isPlaying());
    }

    @Test
    public void stopRewindsAndPausesInsteadOfStopping() {
        player.setDataSource(VIDEO);
        idle();
        player.start();
        player.seekTo(5000);
        player.stop();
        idle();
        assertEquals("[prepared, playing, paused, stopped]", events.toString());
        // still usable: it plays again from the start
        player.start();
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void ijkPlayerStartsAsSoonAsItIsPrepared() {
        ISurfacePlayer ijk = create(MediaPlayer2.SessionController.TYPE_IJK);
        ijk.setDataSource(VIDEO);
        idle();
        assertTrue(ijk.isPlaying());
        // already started: a start call is refused and reports nothing
        ijk.start();
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void arPlayerRewindsAndPausesAtTheEnd() {
        ISurfacePlayer ar = create(MediaPlayer2.SessionController.TYPE_AR);
        ar.setDataSource(VIDEO);
        idle();
        ar.start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList("prepared", "playing", "paused", "end 12000")));
        assertFalse(ar.isPlaying());
    }

    @Test
    public void unknownPlayerTypeGivesNoPlayer() {
        assertNull(new MediaPlayer2.SessionController(0).create(null));
    }
}
