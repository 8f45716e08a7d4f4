package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The composer: the photos picked for a new post are shown as its tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class ShareFeedNewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void thePickedPhotosBecomeTheComposersTiles() throws Exception {
        FeedSenderInfo info = ShareManager.getInstance().createSenderInfo();
        List<Photo> photos = new ArrayList<>();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            File file = folder.newFile(name);
            Photo photo = new Photo();
            photo.setUrl(file.getAbsolutePath());
            photos.add(photo);
        }
        ShareManager.getInstance().attachPhotos(1, info.getFeedId(), photos);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareFeedNewActivity.class);
        intent.putExtra("feed_id", info.getFeedId());
        ShareFeedNewActivity activity = Robolectric.buildActivity(ShareFeedNewActivity.class, intent)
                .setup().get();

        RecyclerView tiles = activity.findViewById(R.id.rv_photos);
        assertEquals(2, ((cn.dradaria.neoshare.share.adapter.PhotosRcvAdapter) tiles.getAdapter()).getPhotoCount());
    }
}
