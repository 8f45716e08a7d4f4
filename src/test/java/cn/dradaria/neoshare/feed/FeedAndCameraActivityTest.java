package cn.dradaria.neoshare.feed;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.view.LookAroundFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The full-screen feed with the camera family's drawer: a visitor's feed is the look-around feed,
 * and the drawer lists the camera family members that the camera's provider enables, then the add
 * tile; a member opens its app as its action names.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAndCameraActivityTest {

    /** The camera app's member table (a device provider that Robolectric has not got). */
    public static class CameraFamily extends ContentProvider {
        static final String[] COLUMNS = {"_id", "family_member_state", "family_member_type", "family_member_order",
                "family_member_name", "family_member_version", "family_member_icon", "family_member_action"};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            assertEquals("family_member_state = '1'", selection);
            MatrixCursor members = new MatrixCursor(COLUMNS);
            members.addRow(new Object[] {1, 1, 7, 1, "Panorama", 1, null, "com.example.pano;com.example.pano.OPEN;mode"});
            return members;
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

    @Before
    public void cameraFamily() throws Exception {
        ApiServer.start();
        ApiServer.store().clear();
        Robolectric.setupContentProvider(CameraFamily.class, "nubia.camera.family");
    }

    @Test
    public void theDrawerListsTheCameraFamilyAndOpensAMembersApp() throws Exception {
        FeedAndCameraActivity activity = Robolectric.buildActivity(FeedAndCameraActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.v1) instanceof LookAroundFragment);

        GridView grid = (GridView) activity.findViewById(R.id.content);
        await("the members", () -> grid.getAdapter().getCount() == 2);
        View member = grid.getAdapter().getView(0, null, grid);
        assertEquals("Panorama", ((TextView) member.findViewById(R.id.info)).getText().toString());

        grid.performItemClick(member, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.pano", opened.getPackage());
        assertEquals("com.example.pano.OPEN", opened.getAction());
        assertEquals(7, opened.getIntExtra("mode", 0));

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera", camera.getPackage());
        assertTrue(camera.getBooleanExtra("nubia.camera.family", false));
    }

    @Test
    public void leavingTheScreenClosesTheMembersCursor() throws Exception {
        ActivityController<FeedAndCameraActivity> screen = Robolectric.buildActivity(FeedAndCameraActivity.class).setup();
        GridView grid = (GridView) screen.get().findViewById(R.id.content);
        await("the members", () -> grid.getAdapter().getCount() == 2);
        Cursor members = ((CursorAdapter) grid.getAdapter()).getCursor();

        screen.pause().stop().destroy();
        assertTrue(members.isClosed());
    }
}
