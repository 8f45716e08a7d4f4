package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.R;

/** The publish entry: the picker opens with its grid of local media. */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class ImageSelectionActivityTest {

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void thePickerOpensWithItsMediaGrid() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectionActivity.class);
        ImageSelectionActivity activity = Robolectric.buildActivity(ImageSelectionActivity.class, intent)
                .setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        assertNotNull(grid);
        // the local media load answers from a background task; the grid gets its adapter then
        long end = System.currentTimeMillis() + 10000;
        while (grid.getAdapter() == null && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the media grid is filled", grid.getAdapter() != null);
    }
}
