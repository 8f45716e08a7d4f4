package cn.dradaria.neoshare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;

/**
 * The comment editor: its emoji panel, the notice before a first photo comment, and a photo chosen
 * on the comment photo screen, which comes back by broadcast and shows in the editor.
 */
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

    @Test
    public void theEmojiButtonOpensThePanelWithItsEmojis() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommentEditor editor = new CommentEditor(activity);
        activity.setContentView(editor);

        editor.findViewById(R.id.comment_mode).performClick();
        layOut(editor);

        View panel = editor.findViewById(R.id.smiley_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((ImageView) panel.findViewById(R.id.iv_icon)).getDrawable() != null);
    }

    @Test
    public void theFirstPhotoCommentShowsTheCreditNoticeWithItsDontShowAgainBox() {
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommentEditor editor = new CommentEditor(activity);
        activity.setContentView(editor);

        editor.findViewById(R.id.select_photo).performClick();
        View notice = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        layOut(notice);

        assertTrue(notice.findViewById(R.id.check_box) instanceof CheckBox);
        assertEquals("Don't show this again", ((TextView) notice.findViewById(R.id.check_box)).getText().toString());
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
