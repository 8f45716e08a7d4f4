package cn.dradaria.neoshare.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.dradaria.neoshare.R;

/** The full-screen player that a feed's video opens (PhotoDisplayer's zoom). */
@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsTheFeedsVideoOnceItsSurfaceIsReadyAndStopsOnBack() {
        String path = "file:///sdcard/DCIM/feed-video.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(15000, 0));
        Intent intent = new Intent(app, FullScreenVideoActivity.class)
                .putExtra("video_path", path)
                .putExtra("play_video_use_cache", false);
        FullScreenVideoActivity activity = Robolectric.buildActivity(FullScreenVideoActivity.class, intent)
                .setup().get();
        VideoDisplayer displayer = (VideoDisplayer) activity.findViewById(R.id.video_displayer);
        assertEquals(path, displayer.getVideoUrl());

        // the frame's surface becomes available (Android calls this when the view is drawn)
        displayer.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 608);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, VideoPlayer.INSTANCE.getVideoPath());
        assertTrue(VideoPlayer.INSTANCE.isPlaying());

        activity.onBackPressed();
        assertFalse(VideoPlayer.INSTANCE.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAVideoItSaysSoAndPlaysNothing() {
        Robolectric.buildActivity(FullScreenVideoActivity.class,
                new Intent(app, FullScreenVideoActivity.class)).setup().pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(app.getString(R.string.video_noexist), toast.getText().toString());
    }
}
