package cn.dradaria.neoshare.photocontest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.dradaria.neoshare.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Uploading contest works: the chosen pictures are previewed one by one, a removed one leaves the
 * choice, and the rest goes back to the upload screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadWorksTest {

    private static WorksPreviewActivity preview(int position, String... paths) {
        Intent open = new Intent().putExtra("position", position)
                .putStringArrayListExtra("filepaths", new ArrayList<>(Arrays.asList(paths)));
        return Robolectric.buildActivity(WorksPreviewActivity.class, open).setup().get();
    }

    @Test
    public void theRemovedPictureLeavesTheChoiceAndTheRestGoesBack() {
        WorksPreviewActivity preview = preview(1, "/sdcard/a.jpg", "/sdcard/b.jpg", "/sdcard/c.jpg");
        preview.findViewById(R.id.del_btn).performClick();
        preview.onBackPressed();

        ShadowActivity shadow = Shadows.shadowOf(preview);
        assertEquals(2, shadow.getResultCode());
        assertEquals(Arrays.asList("/sdcard/a.jpg", "/sdcard/c.jpg"),
                shadow.getResultIntent().getStringArrayListExtra("filepath"));
    }

    @Test
    public void removingTheLastPictureClosesThePreviewWithNoneLeft() {
        WorksPreviewActivity preview = preview(0, "/sdcard/a.jpg");
        preview.findViewById(R.id.del_btn).performClick();

        assertTrue(preview.isFinishing());
        assertTrue(Shadows.shadowOf(preview).getResultIntent().getStringArrayListExtra("filepath").isEmpty());
    }
}
