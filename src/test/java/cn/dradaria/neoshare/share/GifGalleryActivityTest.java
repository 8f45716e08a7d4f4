package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The composer's tiles: a tapped gif opens the preview pager at it, its title counting the pages;
 * a tapped photo opens the photo editor at it.
 */
@RunWith(RobolectricTestRunner.class)
public class GifGalleryActivityTest {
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

    /** The composer of two pictures shared from another app as the given type (1 photos, 13 gifs). */
    private ShareFeedNewActivity composer(int type) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            File file = folder.newFile(name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(file.getPath());
        }
        Intent compose = new Intent(RuntimeEnvironment.getApplication(), ShareFeedNewActivity.class)
                .putExtra("FROM_THIRDPARTY", true).putExtra("FROM_THIRDPARTY_TYPE", type)
                .putStringArrayListExtra("paths", paths);
        return Robolectric.buildActivity(ShareFeedNewActivity.class, compose).setup().get();
    }

    @Test
    public void aTappedGifOpensThePreviewAtItsPage() throws Exception {
        ShareFeedNewActivity composer = composer(13);

        composer.onPhotoClick(1);
        Intent preview = shadowOf(composer).getNextStartedActivity();
        GifGalleryActivity gallery = Robolectric.buildActivity(GifGalleryActivity.class, preview).setup().get();
        TextView title = (TextView) gallery.findViewById(R.id.title);
        assertEquals("2/2", title.getText().toString());

        ((ViewPager) gallery.findViewById(R.id.view_pager)).setCurrentItem(0);
        assertEquals("1/2", title.getText().toString());
    }

    @Test
    public void aTappedPhotoOpensTheEditorAtIt() throws Exception {
        ShareFeedNewActivity composer = composer(1);

        composer.onPhotoClick(1);
        Intent edit = shadowOf(composer).getNextStartedActivityForResult().intent;
        assertEquals(TuSdkMultiImageEditActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        assertEquals(2, edit.getStringArrayExtra("edit_photo_paths").length);
        assertEquals(1, edit.getIntExtra("index", -1));
    }
}
