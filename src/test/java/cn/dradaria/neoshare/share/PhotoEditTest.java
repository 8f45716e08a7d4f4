package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditMultipleFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The photo editor: the picker hands the chosen photos to the TuSDK multi-image editor (by its
 * action) and the edited photos go on to the new post's composer; the relay screen hands an
 * editor's result on by the way it was started.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void consentedStart() {
        // The consent screen starts the editing SDK once the user has agreed.
        TuSdk.init(RuntimeEnvironment.getApplication(), Constant.cacheKey);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private File photo() throws Exception {
        File file = folder.newFile("picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void aPickedPhotoGoesThroughTheEditorToTheComposer() throws Exception {
        File picked = photo();
        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageSelectionActivity.class)).setup().get();
        // the multi-selection page hands back the chosen photo and asks to go on
        Photo chosen = new Photo();
        chosen.setUrl(picked.getPath());
        chosen.setType(1);
        ArrayList<Attachment> list = new ArrayList<>();
        list.add(chosen);
        picker.onActivityResult(7, Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra("list", list).putExtra("selected_type", 1).putExtra("next_click", true));

        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        ResolveInfo editor = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0);
        assertEquals(TuSdkMultiImageEditActivity.class.getName(), editor.activityInfo.name);
        TuSdkMultiImageEditActivity editorHost = Robolectric.buildActivity(TuSdkMultiImageEditActivity.class,
                new Intent(request).setClassName(RuntimeEnvironment.getApplication(), editor.activityInfo.name))
                .setup().get();
        TuSdkFragmentActivity page = Robolectric.buildActivity(TuSdkFragmentActivity.class,
                shadowOf(editorHost).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TuEditMultipleFragment editPage =
                (TuEditMultipleFragment) page.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, editPage.getImagesWrap().getChildCount());

        editPage.getDoneButton().performClick();
        TestSupport.await("the editor to finish", editorHost::isFinishing);
        assertTrue(page.isFinishing());
        shadowOf(picker).receiveResult(request, shadowOf(editorHost).getResultCode(),
                shadowOf(editorHost).getResultIntent());

        Intent composer = TestSupport.startedTo(picker, ShareFeedNewActivity.class);
        FeedSenderInfo info = ShareManager.getInstance().getSenderInfo(composer.getStringExtra("feed_id"));
        String edited = info.getPhotos().get(0).getUrl();
        assertNotEquals(picked.getPath(), edited);
        Bitmap before = BitmapFactory.decodeFile(picked.getPath());
        Bitmap after = BitmapFactory.decodeFile(edited);
        assertEquals(before.getWidth(), after.getWidth());
        assertEquals(before.getPixel(32, 24), after.getPixel(32, 24));
    }

    @Test
    public void anEditStepCanBeUndoneButNotAutoAdjustedOver() throws Exception {
        TuSdkMultiImageEditActivity editorHost = Robolectric.buildActivity(TuSdkMultiImageEditActivity.class,
                new Intent("action_neoshare_tusdk_photoeditor")
                        .setClassName(RuntimeEnvironment.getApplication(), TuSdkMultiImageEditActivity.class.getName())
                        .putExtra("edit_photo_paths", new String[] {photo().getPath()})).setup().get();
        TuSdkFragmentActivity page = Robolectric.buildActivity(TuSdkFragmentActivity.class,
                shadowOf(editorHost).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TuEditMultipleFragment editPage =
                (TuEditMultipleFragment) page.getSupportFragmentManager().getFragments().get(0);
        assertFalse("nothing to undo yet", editPage.getStepPrevButton().isEnabled());
        assertTrue(editPage.getAutoAdjustButton().isEnabled());

        // the editor's buttons: edit, sticker, filter, adjust (the modules the host asked for that it offers)
        assertEquals(4, editPage.getActionsWrap().getChildCount());
        editPage.getActionsWrap().getChildAt(2).performClick();
        assertTrue(editPage.getStepPrevButton().isEnabled());
        assertFalse("auto adjust only on an unedited photo", editPage.getAutoAdjustButton().isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editPage.getStepPrevButton().performClick();
        assertFalse(editPage.getStepPrevButton().isEnabled());
        assertTrue(editPage.getStepNextButton().isEnabled());
    }

    @Test
    public void thePhotoEditorActionWithAnImageUriEditsThatImage() throws Exception {
        File taken = photo();
        Intent request = new Intent("action_neoshare_photoeditor").setDataAndType(Uri.fromFile(taken), "image/*");
        ResolveInfo editor = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0);
        assertEquals(TuSdkMultiImageEditActivity.class.getName(), editor.activityInfo.name);
        TuSdkMultiImageEditActivity editorHost = Robolectric.buildActivity(TuSdkMultiImageEditActivity.class,
                new Intent(request).setClassName(RuntimeEnvironment.getApplication(), editor.activityInfo.name))
                .setup().get();
        TuSdkFragmentActivity page = Robolectric.buildActivity(TuSdkFragmentActivity.class,
                shadowOf(editorHost).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TuEditMultipleFragment editPage =
                (TuEditMultipleFragment) page.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, editPage.getImagesWrap().getChildCount());

        editPage.getDoneButton().performClick();
        TestSupport.await("the editor to finish", editorHost::isFinishing);
        Uri edited = shadowOf(editorHost).getResultIntent().getData();
        assertNotEquals(taken.getPath(), edited.getPath());
        assertTrue(new File(edited.getPath()).exists());
    }

    private PhotoEditTransferActivity relay(File photo, int source, String feedId) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoEditTransferActivity.class)
                .putExtra("edit_photo_paths", new String[] {photo.getPath()})
                .putExtra("photo_edit_source", source)
                .putExtra("feed_id", feedId);
        return Robolectric.buildActivity(PhotoEditTransferActivity.class, start).setup().get();
    }

    @Test
    public void theRelayTakesANewPostsEditedPhotosToTheComposer() throws Exception {
        File picked = photo();
        FeedSenderInfo info = ShareManager.getInstance().createSenderInfo();
        PhotoEditTransferActivity relay = relay(picked, PhotoEditTransferActivity.MODE_NEW_FEED, info.getFeedId());
        Intent request = shadowOf(relay).getNextStartedActivityForResult().intent;
        assertEquals("action_neoshare_photoeditor", request.getAction());
        assertEquals(TuSdkMultiImageEditActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(request, 0).activityInfo.name);
        assertEquals(picked.getPath(), request.getStringArrayExtra("edit_photo_paths")[0]);

        // the editor answers with an edited copy
        String edited = folder.newFile("edited.jpg").getPath();
        shadowOf(relay).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("edited_photo_paths", new String[] {edited}));

        Intent composer = TestSupport.startedTo(relay, ShareFeedNewActivity.class);
        assertEquals(info.getFeedId(), composer.getStringExtra("feed_id"));
        assertEquals(edited, ShareManager.getInstance().getSenderInfo(info.getFeedId()).getPhotos().get(0).getUrl());
        assertTrue(relay.isFinishing());
    }

    @Test
    public void anEditorThatReturnsNoPhotosLeavesTheCallerWithoutAResult() throws Exception {
        PhotoEditTransferActivity relay = relay(photo(), PhotoEditTransferActivity.MODE_RETURN_RESULT, null);
        Intent request = shadowOf(relay).getNextStartedActivityForResult().intent;

        shadowOf(relay).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("edited_photo_paths", new String[0]));

        assertTrue(relay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(relay).getResultCode());
        assertNull(shadowOf(relay).getResultIntent());
    }
}
