package cn.dradaria.neoshare.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The short-video recorder that the picker opens: holding the shutter records a clip. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private CameraManager.ICameraListener device;

    @Before
    public void aPhoneWithABackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
            ShadowCamcorderProfile.addProfile(0, quality,
                    ShadowCamcorderProfile.createProfile(15, 2, 2, 3000000, 30, 640, 480, 2, 96000, 2, 44100, 2));
        }
        // Its camera records 720x480 video and avoids 50 Hz flicker, as its parameters say once it is open (the manager
        // holds its listeners weakly: this one is kept in a field).
        device = new CameraManager.ICameraListener() {
            @Override
            public void onCameraOpenSucc(int cameraId) {
                Camera.Parameters parameters = CameraManager.INSTANCE.getCamera().getParameters();
                parameters.set("video-size-values", "720x480");
                parameters.set("antibanding-values", "auto,50hz,60hz");
            }

            @Override
            public void onCameraOpenFail(int cameraId) {
            }

            @Override
            public void onFlashOn() {
            }

            @Override
            public void onFlashOff() {
            }
        };
        CameraManager.INSTANCE.addCameraListener(device);
        // The long-press guide was seen on an earlier start.
        SecurePrefs.putBoolean(XApplication.getContext(), "guid_long_press_record_video_key", true);
    }

    private static int clips() {
        File[] clips = new File(Constant.videoPath).listFiles((dir, name) -> name.endsWith(".mp4"));
        return clips == null ? 0 : clips.length;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private CameraActivity open() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("feed_id", "feed-13")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    @Test
    public void holdingTheShutterRecordsAClip() throws Exception {
        CameraActivity camera = open();
        View shutter = camera.findViewById(R.id.shutter_btn);
        View done = camera.findViewById(R.id.videomaker_done);

        int clipsBefore = clips();
        touch(shutter, MotionEvent.ACTION_DOWN);
        assertFalse("done is off while recording", done.isEnabled());
        Thread.sleep(1200);
        touch(shutter, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, done.getVisibility());
        assertTrue(done.isEnabled());
        // The clip's file, which the recorder wrote to, is kept for the video.
        assertEquals(clipsBefore + 1, clips());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void aTapTooShortForAClipKeepsNothing() {
        CameraActivity camera = open();
        View shutter = camera.findViewById(R.id.shutter_btn);
        int clipsBefore = clips();

        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(app.getString(R.string.video_duration_hint), toast.getText().toString());
        assertEquals(clipsBefore, clips());
        assertEquals(View.GONE, camera.findViewById(R.id.videomaker_done).getVisibility());
    }
}
