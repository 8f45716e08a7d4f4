package cn.dradaria.neoshare.video;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

/** The cover step of a video post: the chosen frame becomes the post's cover picture. */
@RunWith(RobolectricTestRunner.class)
public class SelectVideoCoverActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFrameChosenOnTheStripIsSavedAsThePostsCover() {
        String video = "/sdcard/DCIM/clip.mp4";
        DataSource source = DataSource.toDataSource(video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(source, 0L, frame);
        // the post being composed, as ShareFeedNewActivity hands it on
        FeedSenderInfo post = ShareManager.getInstance().createSenderInfo("feed-1");
        post.setVideoUrl(video);
        Photo cover = new Photo();
        cover.setUrl("/sdcard/DCIM/clip-first-frame.jpg");
        List<Photo> photos = new ArrayList<>();
        photos.add(cover);
        post.setPhotos(photos);

        SelectVideoCoverActivity activity = Robolectric.buildActivity(SelectVideoCoverActivity.class,
                new Intent(app, SelectVideoCoverActivity.class).putExtra("feed_id", "feed-1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the frame strip tells the screen which frame is under the slider
        activity.slideVideoCover(frame);
        activity.findViewById(R.id.next3_layout).performClick();

        String saved = post.getPhotos().get(0).getUrl();
        assertNotEquals("/sdcard/DCIM/clip-first-frame.jpg", saved);
        assertTrue(saved, new File(saved).isFile());
        assertTrue(activity.isFinishing());
    }
}
