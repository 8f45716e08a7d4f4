package cn.dradaria.neoshare.video.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.view.LoadingView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melsatra.insta360.sdk.render.renderer.SourceRenderer;
import com.melsatra.insta360.sdk.render.view.PanoramaView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The panorama player that the picker and a feed's panorama posts open (the host's GL: {@link GlDriver}). */
@RunWith(RobolectricTestRunner.class)
public class Insta360DisPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void thePickersPanoramaVideoPlaysAndNextHandsItsPlaceBack() {
        String path = "/sdcard/DCIM/pano.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // as ImageSelectionActivity.openVrPreview opens it for the third item of the grid
        Intent intent = new Intent(app, Insta360DisPlayerActivity.class).putExtra("position", 2)
                .putExtra("uri", path).putExtra("type", 4).putExtra("next", true);
        ActivityController<Insta360DisPlayerActivity> screen =
                Robolectric.buildActivity(Insta360DisPlayerActivity.class, intent).setup();
        Insta360DisPlayerActivity player = screen.get();
        SourceRenderer renderer = ((PanoramaView) player.findViewById(R.id.panorama_view)).getRenderer();

        drawFrames(renderer, 5);
        ImageView play = (ImageView) player.findViewById(R.id.play);
        assertEquals(R.drawable.pause_btn, shadowOf(play.getDrawable()).getCreatedFromResId());

        player.findViewById(R.id.tv_next_btn).performClick();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        Intent back = shadowOf(player).getResultIntent();
        assertEquals(2, back.getIntExtra("position", -1));
        assertEquals(4, back.getIntExtra("type", -1));
        assertTrue(back.getBooleanExtra("isFinish", false));
        screen.pause().stop().destroy();
        assertNull(((PanoramaView) player.findViewById(R.id.panorama_view)).getRenderer().getPlayback());
    }

    @Test
    public void aPanoramaVideoKeepsPlayingWhileItsFramesAreDrawn() {
        String path = "/sdcard/DCIM/pano-long.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
        Intent intent = new Intent(app, Insta360DisPlayerActivity.class).putExtra("position", 0)
                .putExtra("uri", path).putExtra("type", 4).putExtra("next", true);
        Insta360DisPlayerActivity player = Robolectric.buildActivity(Insta360DisPlayerActivity.class, intent)
                .setup().get();
        SourceRenderer renderer = ((PanoramaView) player.findViewById(R.id.panorama_view)).getRenderer();

        drawFrames(renderer, 5);
        assertTrue(renderer.getPlayback().getPlayer().isPlaying());
    }

    @Test
    public void thePickersPanoramaPhotoShowsWithoutPlayerAndBackHandsItsPlaceBack() throws Exception {
        File photo = new File(app.getCacheDir(), "pano.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(app, Insta360DisPlayerActivity.class).putExtra("position", 5)
                .putExtra("uri", photo.getAbsolutePath()).putExtra("type", 3).putExtra("next", true);
        Insta360DisPlayerActivity viewer = Robolectric.buildActivity(Insta360DisPlayerActivity.class, intent)
                .setup().get();
        SourceRenderer renderer = ((PanoramaView) viewer.findViewById(R.id.panorama_view)).getRenderer();
        LoadingView loading = (LoadingView) viewer.findViewById(R.id.loading);
        assertTrue(loading.isLoading());

        drawFrames(renderer, 1);
        assertFalse("the photo is shown", loading.isLoading());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.play_controller).getVisibility());

        viewer.findViewById(R.id.iv_back).performClick();
        Intent back = shadowOf(viewer).getResultIntent();
        assertEquals(5, back.getIntExtra("position", -1));
        assertEquals(3, back.getIntExtra("type", -1));
        assertFalse(back.getBooleanExtra("isFinish", true));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aPanoramaThatCannotBeReadEndsTheLoadingWithAnError() {
        Intent intent = new Intent(app, Insta360DisPlayerActivity.class).putExtra("position", 1)
                .putExtra("uri", "/sdcard/DCIM/gone.jpg").putExtra("type", 3).putExtra("next", true);
        Insta360DisPlayerActivity viewer = Robolectric.buildActivity(Insta360DisPlayerActivity.class, intent)
                .setup().get();
        drawFrames(((PanoramaView) viewer.findViewById(R.id.panorama_view)).getRenderer(), 1);
        assertEquals(LoadingView.STATE_FAILED, ((LoadingView) viewer.findViewById(R.id.loading)).getState());
    }

    @Test
    public void aPostsPanoramaVideoIsFetchedFromTheServerAndPlays() throws Exception {
        String base = ApiServer.start();
        ApiServer.store().clear();
        JsonObject post = TestSupport.row("id", "7", "user_id", "20");
        String video = base + "files/pano-7.mp4";
        JsonArray photos = new JsonArray();
        photos.add(TestSupport.row("detailId", "71", "originurl", video));
        post.add("postDetails", photos);
        ApiServer.store().add("post", post);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(8000, 0));

        // as a feed's panorama post opens it (PhotoDisplayer, WaterFallItemView)
        Insta360DisPlayerActivity.newInstanceWithFeedId(app, "7");
        Insta360DisPlayerActivity player = Robolectric.buildActivity(Insta360DisPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        SourceRenderer renderer = ((PanoramaView) player.findViewById(R.id.panorama_view)).getRenderer();
        View controller = player.findViewById(R.id.play_controller);
        TestSupport.await("the post", () -> controller.getVisibility() == View.VISIBLE);

        drawFrames(renderer, 5);
        ImageView play = (ImageView) player.findViewById(R.id.play);
        assertEquals(R.drawable.pause_btn, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, player.findViewById(R.id.tv_next_btn).getVisibility());
    }

    /** Plays the GL thread: the renderer's surface comes, is sized and draws {@code frames} frames. */
    private static void drawFrames(SourceRenderer renderer, int frames) {
        renderer.onRenderSurfaceCreated(null, null, 1080, 1920);
        renderer.onRenderSurfaceSizeChanged(null, 1080, 1920);
        for (int frame = 0; frame < frames; frame++) {
            renderer.onRenderFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
