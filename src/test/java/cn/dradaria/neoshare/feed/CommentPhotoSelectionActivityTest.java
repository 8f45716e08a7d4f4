package cn.dradaria.neoshare.feed;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.dradaria.neoshare.feed.model.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Choosing a photo for a comment, as the comment editor opens the picker: the photo that the
 * preview hands back is prepared and broadcast to the editor, and the picker closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentPhotoSelectionActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thePreviewedPhotoIsHandedToTheCommentEditor() throws Exception {
        File jpeg = folder.newFile("chosen.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final List<Photo> chosen = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chosen.add((Photo) intent.getParcelableExtra("photo_detail"));
            }
        }, new IntentFilter("cn.dradaria.action.selected_comment_photo"));

        CommentPhotoSelectionActivity picker = Robolectric.buildActivity(CommentPhotoSelectionActivity.class,
                new Intent().putExtra("show_origin_box", false)).setup().get();
        Method onResult = CommentPhotoSelectionActivity.class.getDeclaredMethod("onActivityResult",
                int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(picker, 7, Activity.RESULT_OK,
                new Intent().putExtra("photoPath", jpeg.getAbsolutePath()).putExtra("compress", false));

        await("the chosen photo", () -> !chosen.isEmpty());
        assertEquals(jpeg.getAbsolutePath(), chosen.get(0).getUrl());
        assertFalse(chosen.get(0).getCompress());
        assertTrue(picker.isFinishing());
    }
}
