package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Photo;

/** A photo chosen on the comment photo screen comes back by broadcast and shows in the editor. */
@RunWith(RobolectricTestRunner.class)
public class CommentEditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theChosenPhotoShowsInTheEditorUntilItIsRemoved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommentEditor editor = new CommentEditor(activity);
        activity.setContentView(editor);
        View photoContainer = editor.findViewById(R.id.photo_container);

        File image = folder.newFile("chosen.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Photo photo = new Photo();
        photo.setUrl(image.getPath());
        photo.setCompress(false);
        // What CommentPhotoSelectionActivity sends once the photo is ready.
        Intent chosen = new Intent("cn.dradaria.action.selected_comment_photo");
        chosen.putExtra("photo_detail", photo);
        activity.sendBroadcast(chosen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, photoContainer.getVisibility());

        editor.findViewById(R.id.comment_photo_delete).performClick();
        assertEquals(View.GONE, photoContainer.getVisibility());

        // Once the editor has left the window, a later choice no longer reaches it.
        activity.setContentView(new View(activity));
        activity.sendBroadcast(chosen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, photoContainer.getVisibility());
    }
}
