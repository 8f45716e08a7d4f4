package cn.dradaria.neoshare.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The short-video recorder that the picker opens: holding the shutter records a clip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.Mp4Retriever.class)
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
        return open("feed-13");
    }

    private CameraActivity open(String feedId) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("feed_id", feedId)).setup().get();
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

    @Test
    public void doneCropsTheClipToASquareAndHandsItToTheComposer() throws Exception {
        String feedId = ShareManager.getInstance().createSenderInfo().getFeedId();
        CameraActivity camera = open(feedId);
        // The phone's recorder writes the camera's 640x480 frames into the clip's file.
        File clip = recordThreeSeconds(camera, true);
        camera.findViewById(R.id.videomaker_done).performClick();

        Intent[] next = new Intent[1];
        TestSupport.await("the composer", () -> (next[0] = TestSupport.startedTo(camera, ShareFeedNewActivity.class)) != null);
        FeedSenderInfo sender = ShareManager.getInstance().getSenderInfo(feedId);
        Track cropped = MovieCreator.build(sender.getVideoUrl()).getTracks().get(0);
        assertEquals(480, (int) cropped.getTrackMetaData().getWidth());
        assertEquals(480, (int) cropped.getTrackMetaData().getHeight());
        assertEquals(100, cropped.getSamples().size());
        assertTrue(new File(next[0].getStringExtra("VIDEO_COVER")).isFile());
        assertEquals(feedId, next[0].getStringExtra("feed_id"));
        assertFalse("the recorded clip is gone once cropped", clip.exists());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aClipTheRecorderLeftEmptyIsNotSavedAndTheCameraStays() throws Exception {
        CameraActivity camera = open(ShareManager.getInstance().createSenderInfo().getFeedId());
        recordThreeSeconds(camera, false);
        camera.findViewById(R.id.videomaker_done).performClick();

        String failed = app.getString(R.string.save_video_fail);
        TestSupport.await("the failure", () -> ShadowToast.getLatestToast() != null && failed.equals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString()));
        assertNull(TestSupport.startedTo(camera, ShareFeedNewActivity.class));
        assertFalse(camera.isFinishing());
    }

    /** Holds the shutter for three seconds; the recorder writes frames into the clip's file or nothing. */
    private static File recordThreeSeconds(CameraActivity camera, boolean frames) throws Exception {
        View shutter = camera.findViewById(R.id.shutter_btn);
        List<String> before = Arrays.asList(new File(Constant.videoPath).list());
        touch(shutter, MotionEvent.ACTION_DOWN);
        File clip = null;
        for (File file : new File(Constant.videoPath).listFiles()) {
            if (!before.contains(file.getName())) {
                clip = file;
            }
        }
        if (frames) {
            writeMovie(clip, 640, 480, 100);
        }
        Thread.sleep(3100);
        touch(shutter, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        return clip;
    }

    /** An MP4 with one video track of {@code frames} frames at 30 a second. */
    private static void writeMovie(File file, int width, int height, int frames) throws Exception {
        Movie movie = new Movie();
        movie.addTrack(new AbstractTrack("camera") {
            private final TrackMetaData meta = new TrackMetaData();

            {
                meta.setTimescale(30);
                meta.setWidth(width);
                meta.setHeight(height);
            }

            @Override
            public SampleDescriptionBox getSampleDescriptionBox() {
                VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
                entry.setWidth(width);
                entry.setHeight(height);
                SampleDescriptionBox box = new SampleDescriptionBox();
                box.addBox(entry);
                return box;
            }

            @Override
            public long[] getSampleDurations() {
                long[] durations = new long[frames];
                Arrays.fill(durations, 1);
                return durations;
            }

            @Override
            public TrackMetaData getTrackMetaData() {
                return meta;
            }

            @Override
            public String getHandler() {
                return "vide";
            }

            @Override
            public List<Sample> getSamples() {
                List<Sample> samples = new ArrayList<>();
                for (int i = 0; i < frames; i++) {
                    samples.add(new SampleImpl(ByteBuffer.wrap(new byte[] {(byte) i, 1, 2, 3})));
                }
                return samples;
            }

            @Override
            public void close() {
            }
        });
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /** The device's media reader: an MP4 file's video size and length, and a frame of that size. */
    @Implements(MediaMetadataRetriever.class)
    public static class Mp4Retriever {
        private Track video;

        @Implementation
        protected void setDataSource(String path) {
            try {
                for (Track track : MovieCreator.build(path).getTracks()) {
                    if ("vide".equals(track.getHandler())) {
                        video = track;
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        protected String extractMetadata(int key) {
            if (video == null) {
                return null;
            }
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(video.getDuration() * 1000 / video.getTrackMetaData().getTimescale());
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return String.valueOf((int) video.getTrackMetaData().getWidth());
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return String.valueOf((int) video.getTrackMetaData().getHeight());
                default:
                    return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            return video == null ? null : Bitmap.createBitmap((int) video.getTrackMetaData().getWidth(),
                    (int) video.getTrackMetaData().getHeight(), Bitmap.Config.ARGB_8888);
        }

        @Implementation
        protected void release() {
        }
    }
}
