package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.view.WebviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The camera/gallery chooser: the gallery's picks go back to the screen that opened it, or to the
 * composer when it came with a label; a photo from the camera goes through the photo editor, and
 * stays as taken when the editing is cancelled; without the phone maker's camera it offers its download.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoChooserTest {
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

    private NewMultiGetPicDialogActivity chooser(Intent extras) {
        return Robolectric.buildActivity(NewMultiGetPicDialogActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), NewMultiGetPicDialogActivity.class)).setup().get();
    }

    private static void writePhoto(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Picks two images in the gallery that the chooser opened. */
    private static void pickInGallery(NewMultiGetPicDialogActivity chooser, ArrayList<String> paths) {
        chooser.findViewById(R.id.gallery).performClick();
        Intent gallery = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("imagePath", paths));
    }

    @Test
    public void theGallerysPicksGoBackToTheCaller() throws Exception {
        NewMultiGetPicDialogActivity chooser = chooser(new Intent().putExtra("number", 3));
        ArrayList<String> picked = new ArrayList<>(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"));
        pickInGallery(chooser, picked);

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(picked, shadowOf(chooser).getResultIntent().getStringArrayListExtra("paths"));
    }

    @Test
    public void withALabelThePicksGoToTheComposer() throws Exception {
        File photo = folder.newFile("a.jpg");
        writePhoto(photo);
        NewMultiGetPicDialogActivity chooser = chooser(new Intent().putExtra("label_id", "7").putExtra("label_name", "Night"));
        pickInGallery(chooser, new ArrayList<>(Arrays.asList(photo.getPath())));

        Intent compose = TestSupport.startedTo(chooser, ShareFeedNewActivity.class);
        assertTrue(chooser.isFinishing());
        assertEquals(Arrays.asList(photo.getPath()), compose.getStringArrayListExtra("paths"));
        ShareFeedNewActivity composer = Robolectric.buildActivity(ShareFeedNewActivity.class, compose).setup().get();
        assertFalse(composer.isFinishing());
    }

    @Test
    public void withoutTheMakersCameraTheChooserOffersItsDownload() throws Exception {
        NewMultiGetPicDialogActivity chooser = chooser(new Intent());
        chooser.findViewById(R.id.nubia_camera).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chooser.getString(R.string.download_nubia_camera), shadowOf(offer).getMessage().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = TestSupport.startedTo(chooser, WebviewActivity.class);
        assertEquals("https://downloads.example/apk/camera.apk", page.getStringExtra("url"));
        assertTrue(chooser.isFinishing());
    }

    /**
     * The media store's scan call, which Android makes when a camera is asked to write a file: it
     * answers the file's media uri.
     */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(new File(path).getName()).build());
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhotoFromTheCameraGoesToTheEditorAndStaysAsTakenWhenEditingIsCancelled() throws Exception {
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        NewMultiGetPicDialogActivity chooser = chooser(new Intent());
        chooser.findViewById(R.id.all_camera).performClick();
        Intent camera = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File taken = new File(chooser.photoPath);
        assertEquals(taken.getName(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        writePhoto(taken);

        shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);
        // the photo is handed to the media store, whose content uri the editor then gets
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(taken.getAbsolutePath()));
        chooser.onActivityResult(2, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList(taken.getAbsolutePath()),
                shadowOf(chooser).getResultIntent().getStringArrayListExtra("paths"));
    }

    /** Made anew while the camera was in front, the chooser still takes the photo on to the editor. */
    @Test
    public void aPhotoFromTheCameraIsKeptWhenTheChooserIsMadeAnew() throws Exception {
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        ActivityController<NewMultiGetPicDialogActivity> controller = Robolectric.buildActivity(
                NewMultiGetPicDialogActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                        NewMultiGetPicDialogActivity.class)).setup();
        controller.get().findViewById(R.id.all_camera).performClick();
        File taken = new File(controller.get().photoPath);
        writePhoto(taken);

        controller.recreate().get().onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(taken.getAbsolutePath()));
    }
}
