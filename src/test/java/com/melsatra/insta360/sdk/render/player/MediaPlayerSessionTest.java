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
        player.a(new ISurfacePlayer.OnStateChangedListener() {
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
        player.a(new ISurfacePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ISurfacePlayer mp) {
                prepared[0] = mp;
            }
        });
        player.a(VIDEO);
        idle();
        assertSame(player, prepared[0]);
        assertEquals("prepared", events.get(0));

        player.g();
        idle();
        assertTrue(player.d());
        assertEquals(12000, player.i());
        assertEquals("playing", events.get(1));
    }

    @Test
    public void callsThatTheStateDoesNotAllowAreRefused() {
        // not prepared yet: no start, and no duration
        player.g();
        idle();
        assertFalse(player.d());
        assertEquals(0, player.i());
        assertTrue(events.isEmpty());

        player.a(VIDEO);
        idle();
        // prepared but never started: the duration still reads 0
        assertEquals(0, player.i());
        player.g();
        player.k();
        player.k();
        idle();
        assertEquals("[prepared, playing, paused]", events.toString());
        assertFalse(player.d());
    }

    @Test
    public void stopRewindsAndPausesInsteadOfStopping() {
        player.a(VIDEO);
        idle();
        player.g();
        player.a(5000);
        player.h();
        idle();
        assertEquals("[prepared, playing, paused, stopped]", events.toString());
        // still usable: it plays again from the start
        player.g();
        idle();
        assertTrue(player.d());
    }

    @Test
    public void ijkPlayerStartsAsSoonAsItIsPrepared() {
        ISurfacePlayer ijk = create(MediaPlayer2.SessionController.TYPE_IJK);
        ijk.a(VIDEO);
        idle();
        assertTrue(ijk.d());
        // already started: a start call is refused and reports nothing
        ijk.g();
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void arPlayerRewindsAndPausesAtTheEnd() {
        ISurfacePlayer ar = create(MediaPlayer2.SessionController.TYPE_AR);
        ar.a(VIDEO);
        idle();
        ar.g();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList("prepared", "playing", "paused", "end 12000")));
        assertFalse(ar.d());
    }

    @Test
    public void unknownPlayerTypeGivesNoPlayer() {
        assertNull(new MediaPlayer2.SessionController(0).create(null));
    }
}
