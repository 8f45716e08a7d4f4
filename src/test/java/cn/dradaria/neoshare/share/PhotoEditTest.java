package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowActivity;

/**
 * The photo editor: the relay screen hands the picked photos to the TuSDK multi-image editor (by
 * its action), and the edited photos come back to the new post's composer.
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

    private Intent editorRequest;

    /** Starts the relay for the photo and opens the editor page that it leads to. */
    private Activity[] openEditor(File photo, int source, String feedId) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoEditTransferActivity.class)
                .putExtra("edit_photo_paths", new String[] {photo.getPath()})
                .putExtra("photo_edit_source", source)
                .putExtra("feed_id", feedId);
        PhotoEditTransferActivity transfer =
                Robolectric.buildActivity(PhotoEditTransferActivity.class, start).setup().get();

        editorRequest = shadowOf(transfer).getNextStartedActivityForResult().intent;
        shadowOf(transfer).getNextStartedActivity();
        Intent toEditor = new Intent(editorRequest);
        ResolveInfo editor = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(toEditor, 0);
        assertEquals(TuSdkMultiImageEditActivity.class.getName(), editor.activityInfo.name);
        toEditor.setClassName(RuntimeEnvironment.getApplication(), editor.activityInfo.name);
        TuSdkMultiImageEditActivity editorHost =
                Robolectric.buildActivity(TuSdkMultiImageEditActivity.class, toEditor).setup().get();

        Intent toPage = shadowOf(editorHost).getNextStartedActivity();
        TuSdkFragmentActivity page = Robolectric.buildActivity(TuSdkFragmentActivity.class, toPage).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return new Activity[] {transfer, editorHost, page};
    }

    /** Hands the editor's result back to the relay, as Android does when the editor finishes. */
    private void relayResult(Activity transfer, Activity editorHost) {
        ShadowActivity editor = shadowOf(editorHost);
        shadowOf(transfer).receiveResult(editorRequest, editor.getResultCode(), editor.getResultIntent());
    }

    @Test
    public void anEditedPhotoComesBackToTheComposer() throws Exception {
        File picked = photo();
        FeedSenderInfo info = ShareManager.getInstance().createSenderInfo();
        Activity[] screens = openEditor(picked, PhotoEditTransferActivity.MODE_NEW_FEED, info.getFeedId());
        TuEditMultipleFragment editor = (TuEditMultipleFragment)
                ((TuSdkFragmentActivity) screens[2]).getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, editor.getImagesWrap().getChildCount());

        editor.getDoneButton().performClick();
        Activity editorHost = screens[1];
        TestSupport.await("the editor to finish", editorHost::isFinishing);
        assertTrue(screens[2].isFinishing());
        relayResult(screens[0], screens[1]);

        Intent composer = shadowOf(screens[0]).getNextStartedActivity();
        assertEquals(ShareFeedNewActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals(info.getFeedId(), composer.getStringExtra("feed_id"));
        String edited = ShareManager.getInstance().getSenderInfo(info.getFeedId()).getPhotos().get(0).getUrl();
        assertNotEquals(picked.getPath(), edited);
        Bitmap before = BitmapFactory.decodeFile(picked.getPath());
        Bitmap after = BitmapFactory.decodeFile(edited);
        assertEquals(before.getWidth(), after.getWidth());
        assertEquals(before.getPixel(32, 24), after.getPixel(32, 24));
        assertTrue(screens[0].isFinishing());
    }

    @Test
    public void cancellingTheEditorGivesTheCallerNoPhotos() throws Exception {
        Activity[] screens = openEditor(photo(), PhotoEditTransferActivity.MODE_RETURN_RESULT, null);
        TuEditMultipleFragment editor = (TuEditMultipleFragment)
                ((TuSdkFragmentActivity) screens[2]).getSupportFragmentManager().getFragments().get(0);

        editor.getCancelButton().performClick();
        assertTrue(screens[1].isFinishing());
        assertTrue(screens[2].isFinishing());
        relayResult(screens[0], screens[1]);

        assertTrue(screens[0].isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screens[0]).getResultCode());
        assertNull(shadowOf(screens[0]).getResultIntent());
        assertNull(shadowOf(screens[0]).getNextStartedActivity());
    }
}
