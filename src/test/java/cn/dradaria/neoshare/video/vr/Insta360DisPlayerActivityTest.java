package cn.dradaria.neoshare.video.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Looper;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

import com.melsatra.insta360.sdk.render.renderer.SourceRenderer;
import com.melsatra.insta360.sdk.render.view.PanoramaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.util.Capabilities;

/** The panorama player that the picker opens on a 360° video. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"org.rajawali3d.util", "org.rajawali3d.renderer"}, shadows = {
        Insta360DisPlayerActivityTest.EglVersion.class, Insta360DisPlayerActivityTest.EglContext.class,
        Insta360DisPlayerActivityTest.GlDriver.class})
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

        // the GL thread: its surface comes, is sized and draws frames
        renderer.onRenderSurfaceCreated(null, null, 1080, 1920);
        renderer.onRenderSurfaceSizeChanged(null, 1080, 1920);
        for (int frame = 0; frame < 5; frame++) {
            renderer.onRenderFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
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

    /** The device's EGL offers OpenGL ES 2 (Rajawali asks it through a display of its own). */
    @Implements(Capabilities.class)
    public static class EglVersion {
        @Implementation
        protected static void checkGLVersion() {
            ReflectionHelpers.setStaticField(Capabilities.class, "mGLESMajorVersion", 2);
            ReflectionHelpers.setStaticField(Capabilities.class, "sGLChecked", true);
        }
    }

    /** The device's EGL has no context current on the main thread (the GL thread's is its own). */
    @Implements(Renderer.class)
    public static class EglContext {
        @Implementation
        protected static boolean hasGLContext() {
            return false;
        }
    }

    /** The device's GL driver names itself an OpenGL ES 2.0 one without extensions. */
    @Implements(GLES20.class)
    public static class GlDriver extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : name == GLES20.GL_EXTENSIONS ? "" : "host";
        }
    }
}
