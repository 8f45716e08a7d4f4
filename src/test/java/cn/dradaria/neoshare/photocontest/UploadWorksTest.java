package cn.dradaria.neoshare.photocontest;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.share.NewMultiGetPicDialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Uploading contest works: an entrant's photos picked through the chooser are uploaded and posted
 * as a work (one photo, or a series of four or more), which the entrant's page then shows; a refused
 * work is sent again from where it failed; the chosen pictures are previewed one by one, a
 * removed one leaves the choice, and the rest goes back to the upload screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadWorksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A signed-in user (an entrant, if named) with photos of the names on the device. */
    private ArrayList<String> signedInWithPhotos(String entrant, String... names) throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        ApiServer.store().add("session", row("token_id", "t-10", "user_id", "10"));
        if (entrant != null) {
            ApiServer.store().add("contest_user", row("user_id", "10", "identity_code", "A1", "name", entrant));
        }
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
        ArrayList<String> photos = new ArrayList<>();
        for (String name : names) {
            File photo = folder.newFile(name);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(photo.getPath());
        }
        return photos;
    }

    private static UploadWorksActivity uploadScreen() {
        UploadWorksActivity upload = Robolectric.buildActivity(UploadWorksActivity.class).setup().get();
        ((EditText) upload.findViewById(R.id.work_title_et)).setText("Lakeside");
        ((EditText) upload.findViewById(R.id.image_title_content)).setText("Morning mist");
        return upload;
    }

    @Test
    public void thePickedPhotosArePostedAsAWorkThatTheEntrantsPageShows() throws Exception {
        ArrayList<String> photos = signedInWithPhotos("Ann", "a.jpg", "b.jpg", "c.jpg", "d.jpg");
        UploadWorksActivity upload = uploadScreen();
        GridView grid = (GridView) upload.findViewById(R.id.thum_img_view);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent choose = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(12, choose.getIntExtra("number", 0));
        NewMultiGetPicDialogActivity chooser = Robolectric.buildActivity(NewMultiGetPicDialogActivity.class, choose)
                .setup().get();
        chooser.findViewById(R.id.gallery).performClick();
        Intent gallery = shadowOf(chooser).getNextStartedActivityForResult().intent;
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imagePath", photos));
        shadowOf(upload).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(5, grid.getAdapter().getCount());

        upload.findViewById(R.id.upload_photocontest_works).performClick();
        await("the work posted", upload::isFinishing);

        MyInfoActivity page = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        GridView works = (GridView) page.findViewById(R.id.my_works_gridview);
        await("the entrant's works", () -> works.getCount() == 1);
        assertEquals(page.getString(R.string.need_check), ((TextView) works.getAdapter().getView(0, null, works)
                .findViewById(R.id.my_works_status)).getText().toString());
        works.performItemClick(null, 0, 0);
        ContestPhotoDetailActivity detail = Robolectric.buildActivity(ContestPhotoDetailActivity.class,
                TestSupport.startedTo(page, ContestPhotoDetailActivity.class)).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.pull_to_refresh_listview);
        await("the work's photos", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 4);
        assertEquals(detail.getString(R.string.authorname, "Ann"),
                ((TextView) detail.findViewById(R.id.author_name)).getText().toString());
        assertEquals(detail.getString(R.string.work_title) + " Lakeside",
                ((TextView) detail.findViewById(R.id.works_title_tv)).getText().toString());
    }

    @Test
    public void aRefusedWorkIsSentAgainByTheButtonWithoutItsPhotosUploadedAgain() throws Exception {
        ArrayList<String> photos = signedInWithPhotos(null, "a.jpg");
        UploadWorksActivity upload = uploadScreen();
        upload.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", photos));
        upload.findViewById(R.id.upload_photocontest_works).performClick();
        // not an entrant yet: the server refuses the work once its photo is up
        await("the refusal", () -> upload.reUploadMode);
        assertEquals(1, ApiServer.store().rows("upload").size());
        assertTrue(ApiServer.store().rows("contest_work").isEmpty());

        ApiServer.store().add("contest_user", row("user_id", "10", "identity_code", "A1", "name", "Ann"));
        upload.findViewById(R.id.upload_photocontest_works).performClick();
        await("the work posted", upload::isFinishing);
        assertEquals(1, ApiServer.store().rows("upload").size());
        assertEquals(1, ApiServer.store().rows("contest_work").size());
    }

    @Test
    public void twoOrThreePhotosAreNotAWork() throws Exception {
        ArrayList<String> photos = signedInWithPhotos("Ann", "a.jpg", "b.jpg");
        UploadWorksActivity upload = uploadScreen();
        upload.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", photos));
        upload.findViewById(R.id.upload_photocontest_works).performClick();

        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(upload.getString(R.string.check_work_mulity_pic), message.getText().toString());
    }

    @Test
    public void afterThePreviewTakesOutEveryPictureTwelveMayBePickedAgain() throws Exception {
        ArrayList<String> photos = signedInWithPhotos("Ann", "a.jpg", "b.jpg", "c.jpg", "d.jpg");
        UploadWorksActivity upload = uploadScreen();
        upload.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", photos));
        upload.onActivityResult(2, 2, new Intent().putStringArrayListExtra("filepath", new ArrayList<String>()));
        GridView grid = (GridView) upload.findViewById(R.id.thum_img_view);
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(12, shadowOf(upload).getNextStartedActivityForResult().intent.getIntExtra("number", 0));
    }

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
