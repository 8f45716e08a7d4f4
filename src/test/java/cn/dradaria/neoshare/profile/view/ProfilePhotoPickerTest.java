package cn.dradaria.neoshare.profile.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.profile.CertificateApplyImageSelectionActivity;
import cn.dradaria.neoshare.share.PickerGridTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The profile's photo pickers over the phone's photos (the media store's rows): the certification's
 * picker hands back the one photo ticked, the feedback's picker the photos ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoPickerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ArrayList<String> photos = new ArrayList<String>();

    /** Two photos in the media store, the newer first in {@link #photos}. */
    @Before
    public void twoPhotos() throws Exception {
        Robolectric.setupContentProvider(PickerGridTest.MediaRows.class, MediaStore.AUTHORITY);
        for (long modified : new long[] {1600000000L, 1500000000L}) {
            File file = folder.newFile(modified + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues row = new ContentValues();
            row.put("bucket_id", 77);
            row.put("bucket_display_name", "Camera");
            row.put("_data", file.getAbsolutePath());
            row.put("mime_type", "image/jpeg");
            row.put("_size", 4096);
            row.put("date_modified", modified);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            photos.add(file.getAbsolutePath());
        }
    }

    /** The picker's grid, once filled from the media store. */
    private static RecyclerView grid(Activity picker) throws Exception {
        RecyclerView grid = picker.findViewById(R.id.recyclerview);
        TestSupport.await("the grid", () -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            return grid.findViewById(R.id.check) != null;
        });
        return grid;
    }

    /** Ticks the photo tiles at these places of the picker's grid, then its next step. */
    private static ArrayList<String> tickAndGoOn(Activity picker, int... places) throws Exception {
        RecyclerView grid = grid(picker);
        for (int place : places) {
            grid.getChildAt(place).findViewById(R.id.check).performClick();
            ShadowLooper.idleMainLooper();
        }
        picker.findViewById(R.id.imageselection_next_layout).performClick();
        assertEquals(2, shadowOf(picker).getResultCode());
        ArrayList<String> picked = new ArrayList<String>();
        for (Attachment photo : shadowOf(picker).getResultIntent().<Attachment>getParcelableArrayListExtra("key_selected")) {
            picked.add(photo.getUrl());
        }
        return picked;
    }

    /** The grid's place of the newest photo (after the tiles that the picker puts first). */
    private static int firstPhoto(Activity picker) throws Exception {
        return grid(picker).getAdapter().getItemCount() - 2;
    }

    @Test
    public void theCertificationsPickerHandsBackTheOnePhotoTicked() throws Exception {
        // as the certification's form opens it for its photo
        Activity picker = Robolectric.buildActivity(CertificateApplyImageSelectionActivity.class).setup().get();
        int first = firstPhoto(picker);
        ArrayList<String> picked = tickAndGoOn(picker, first, first + 1);
        assertEquals(1, picked.size());
    }

    @Test
    public void theFeedbacksPickerHandsBackThePhotosTicked() throws Exception {
        Activity picker = Robolectric.buildActivity(FeedbackImageSelectionActivity.class).setup().get();
        int first = firstPhoto(picker);
        assertEquals(photos, tickAndGoOn(picker, first, first + 1));
    }
}
