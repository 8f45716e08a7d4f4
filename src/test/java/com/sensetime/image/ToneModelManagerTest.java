package com.sensetime.image;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tone filter previews: a rendered preview is kept until the tone changes. */
@RunWith(RobolectricTestRunner.class)
public class ToneModelManagerTest {
    private final ToneModelManager manager = ToneModelManager.getInstance();

    @After
    public void tearDown() {
        manager.clearCache();
        manager.setSelectedIndex(0);
    }

    @Test
    public void aPreviewStaysCachedUntilTheToneIsChanged() {
        Bitmap preview = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        manager.setSelectedIndex(1);
        manager.cacheBitmap("photo-1", preview);
        assertSame(preview, manager.getCachedBitmap("photo-1"));

        manager.updateIndex(2);
        assertNull(manager.getCachedBitmap("photo-1"));
    }

    @Test
    public void aRecycledPreviewIsNotHandedOut() {
        Bitmap preview = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        manager.cacheBitmap("photo-2", preview);
        preview.recycle();
        assertNull(manager.getCachedBitmap("photo-2"));
    }
}
