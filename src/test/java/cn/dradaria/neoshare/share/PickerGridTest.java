package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The publish picker's grid shows the phone's photos as the media store lists them, newest first;
 * a photo ticked in the grid, or in the large view that a tap on it opens, goes on to the photo
 * editor, while a panorama (its XMP says so) opens the panorama preview; the cover grid hands back
 * the photo tapped. The album chooser hands back the album picked; the list of the phone's videos
 * hands the video tapped to the trim step.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerGridTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The media store: the rows a test inserts, queried as SQL as the platform's store does. */
    public static class MediaRows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, _data TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER,"
                        + " date_modified INTEGER, duration INTEGER, is_favorite INTEGER DEFAULT 0,"
                        + " date_favorited INTEGER)");
            }
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().contains("video") ? "video" : "images";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(table(uri));
            return builder.query(db, projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public String getType(Uri uri) {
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

    private String photo(String name, long modified) throws Exception {
        return photo(name, modified, 64, 48, null);
    }

    /** A JPEG of this size in the media store, with this XMP packet when one is given. */
    private String photo(String name, long modified, int width, int height, String xmp) throws Exception {
        return photo(77, "Camera", name, modified, width, height, xmp);
    }

    private String photo(int bucket, String album, String name, long modified, int width, int height, String xmp)
            throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes, 0, 2);
            if (xmp != null) {
                // an APP1 segment holding the XMP packet, right after the start of the image
                byte[] body = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes("UTF-8");
                out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((body.length + 2) >> 8), (byte) (body.length + 2)});
                out.write(body);
            }
            out.write(bytes, 2, bytes.length - 2);
        }
        ContentValues row = new ContentValues();
        row.put("bucket_id", bucket);
        row.put("bucket_display_name", album);
        row.put("_data", file.getAbsolutePath());
        row.put("mime_type", "image/jpeg");
        row.put("_size", 4096);
        row.put("date_modified", modified);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getAbsolutePath();
    }

    /** A video file of this length in the media store (the picker lists 3 s to 30 min). */
    private String video(String name, long modified, long durationMs) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        ContentValues row = new ContentValues();
        row.put("bucket_id", 77);
        row.put("bucket_display_name", "Camera");
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        row.put("mime_type", "video/mp4");
        row.put("_size", 4096);
        row.put("date_modified", modified);
        row.put("duration", durationMs);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return file.getAbsolutePath();
    }

    /** The picker, its grid filled from the media store. */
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

    @Test
    public void aPhotoTickedInTheGridGoesOnToTheEditor() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        photo("older.jpg", 1500000000L);
        String newer = photo("newer.jpg", 1600000000L);

        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        RecyclerView grid = grid(picker);
        // the camera and video tiles, then the two photos, the newest first
        assertEquals(4, grid.getAdapter().getItemCount());
        grid.getChildAt(2).findViewById(R.id.check).performClick();
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.imageselection_next_layout).performClick();

        Intent editor = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("action_neoshare_tusdk_photoeditor", editor.getAction());
        assertArrayEquals(new String[] {newer}, editor.getStringArrayExtra("edit_photo_paths"));
    }

    @Test
    public void aPanoramaTappedInTheGridOpensThePanoramaPreview() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        String panorama = photo("sphere.jpg", 1600000000L, 128, 64,
                "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:ProjectionType=\"equirectangular\"/></rdf:RDF></x:xmpmeta>");

        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        grid(picker).getChildAt(2).findViewById(R.id.image_view).performClick();

        Intent preview = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(cn.dradaria.neoshare.video.vr.Insta360DisPlayerActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(panorama, preview.getStringExtra("uri"));
        assertEquals(3, preview.getIntExtra("type", -1));
    }

    @Test
    public void thePhotoTappedInTheCoverGridIsHandedBack() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        String older = photo("older.jpg", 1500000000L);
        photo("newer.jpg", 1600000000L);

        // as the Me tab's cover and portrait window opens it
        ImageGridActivity covers = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        RecyclerView grid = grid(covers);
        grid.getChildAt(grid.getAdapter().getItemCount() - 1).findViewById(R.id.image_view).performClick();

        assertTrue(covers.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(covers).getResultCode());
        assertEquals(older, shadowOf(covers).getResultIntent().getStringExtra("selected_backgroud_path"));
    }

    @Test
    public void aPhotoOpenedFromTheGridAndTickedInItsLargeViewGoesOnToTheEditor() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        String older = photo("older.jpg", 1500000000L);
        photo("newer.jpg", 1600000000L);

        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        grid(picker).getChildAt(3).findViewById(R.id.image_view).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(ImageMultiSelectionActivity.class.getName(), opened.intent.getComponent().getClassName());

        ImageMultiSelectionActivity large = Robolectric.buildActivity(ImageMultiSelectionActivity.class, opened.intent).setup().get();
        ViewPager pages = (ViewPager) large.findViewById(R.id.preview_viewpager);
        TestSupport.await("the album's photos", () -> pages.getAdapter() != null);
        // the album's photos, open at the tapped one
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        large.findViewById(R.id.check).performClick();
        large.findViewById(R.id.tv_next_btn).performClick();
        assertTrue(large.isFinishing());

        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(picker, opened.requestCode, shadowOf(large).getResultCode(), shadowOf(large).getResultIntent());
        Intent editor = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("action_neoshare_tusdk_photoeditor", editor.getAction());
        assertArrayEquals(new String[] {older}, editor.getStringArrayExtra("edit_photo_paths"));
    }

    @Test
    public void aPanoramaTickedInTheLargeViewIsNotPicked() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        photo("older.jpg", 1500000000L);
        photo("sphere.jpg", 1600000000L, 128, 64,
                "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:ProjectionType=\"equirectangular\"/></rdf:RDF></x:xmpmeta>");

        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        grid(picker).getChildAt(3).findViewById(R.id.image_view).performClick();
        Intent opened = shadowOf(picker).getNextStartedActivityForResult().intent;
        ImageMultiSelectionActivity large = Robolectric.buildActivity(ImageMultiSelectionActivity.class, opened).setup().get();
        ViewPager pages = (ViewPager) large.findViewById(R.id.preview_viewpager);
        TestSupport.await("the album's photos", () -> pages.getAdapter() != null);
        // swiped back to the panorama, the newest, and ticked: the toast says it cannot be picked, and it is not
        pages.setCurrentItem(0);
        large.findViewById(R.id.check).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedCustomToast(
                large.getString(R.string.cannot_select_panorama_photo_in_multiselectactivity), R.id.message));
        assertEquals(large.getString(R.string.next_step),
                ((android.widget.TextView) large.findViewById(R.id.tv_next_btn)).getText().toString());
        large.findViewById(R.id.tv_next_btn).performClick();
        assertFalse(large.isFinishing());
    }

    @Test
    public void aVideoTickedInTheGridGoesOnToTheTrimStep() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        photo("older.jpg", 1500000000L);
        String walk = video("walk.mp4", 1600000000L, 9000);
        video("blink.mp4", 1700000000L, 1000);

        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        RecyclerView grid = grid(picker);
        // the camera and video tiles, the video, then the photo: a video under 3 s is not offered
        assertEquals(4, grid.getAdapter().getItemCount());
        grid.getChildAt(2).findViewById(R.id.check).performClick();
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.imageselection_next_layout).performClick();

        ShadowActivity.IntentForResult trim = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(cn.dradaria.neoshare.video.TrimVideoActivity.class.getName(), trim.intent.getComponent().getClassName());
        assertEquals(walk, trim.intent.getStringExtra("Url"));
        // the draft that the trim step and the composer go on with holds the video
        FeedSenderInfo draft = ShareManager.getInstance().getSenderInfo(trim.intent.getStringExtra("feed_id"));
        assertEquals(2, draft.getErrorCode());
        assertEquals(walk, draft.getPhotos().get(0).getUrl());
    }

    @Test
    public void anAlbumChosenInTheTitlesListFillsTheGridWithItsPhotos() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        photo("camera.jpg", 1600000000L);
        String trip = photo(88, "Trip", "trip.jpg", 1500000000L, 64, 48, null);

        ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class).setup().get();
        grid(picker);
        picker.findViewById(R.id.imageselection_title_layout).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView albums = picker.findViewById(R.id.album_list_view);
        albums.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        albums.layout(0, 0, 1080, 1920);
        // all media first, then the albums by name, each with its count
        View tripRow = albums.getChildAt(albums.getCount() - 1);
        assertEquals("Trip", ((android.widget.TextView) tripRow.findViewById(R.id.album_name)).getText().toString());
        assertEquals("1", ((android.widget.TextView) tripRow.findViewById(R.id.album_count)).getText().toString());
        tripRow.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Trip", ((android.widget.TextView) picker.findViewById(R.id.imageselection_title)).getText().toString());
        RecyclerView grid = picker.findViewById(R.id.recyclerview);
        // the camera and video tiles, then the album's one photo
        TestSupport.await("the album's photos", () -> grid.getAdapter().getItemCount() == 3);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(2).findViewById(R.id.check).performClick();
        picker.findViewById(R.id.imageselection_next_layout).performClick();
        Intent editor = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {trip}, editor.getStringArrayExtra("edit_photo_paths"));
    }

    @Test
    public void theAlbumChooserHandsBackTheAlbumPickedAndLeavesGifOnlyAlbumsOutWhenAsked() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        photo("camera.jpg", 1600000000L);
        photo(88, "Trip", "trip.jpg", 1500000000L, 64, 48, null);
        photo(99, "Animations", "wave.gif", 1400000000L, 64, 48, null);

        ChooseAlbumActivity chooser = Robolectric.buildActivity(ChooseAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseAlbumActivity.class).putExtra("supportGif", false))
                .setup().get();
        android.widget.GridView albums = chooser.findViewById(R.id.gridview);
        TestSupport.await("the albums", () -> albums.getAdapter().getCount() > 0);
        // by name, without the album of GIFs only
        assertEquals(2, albums.getAdapter().getCount());
        assertEquals("Trip", ((MediaBucket) albums.getAdapter().getItem(1)).getBucketName());
        albums.performItemClick(null, 1, 1);

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(88, shadowOf(chooser).getResultIntent().getIntExtra("albumId", -1));
        assertEquals("Trip", shadowOf(chooser).getResultIntent().getStringExtra("albumName"));
    }

    @Test
    public void aVideoTappedInThePhonesVideoListGoesOnToTheTrimStepWithTheLabel() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        video("older.mp4", 1500000000L, 65000);
        String newer = video("newer.mp4", 1600000000L, 9000);

        LocalVideoGridActivity list = Robolectric.buildActivity(LocalVideoGridActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocalVideoGridActivity.class)
                        .putExtra("label_id", "31").putExtra("label_name", "Rivers"))
                .setup().get();
        android.widget.ListView videos = list.findViewById(R.id.lv_grid_view);
        TestSupport.await("the videos", () -> videos.getAdapter().getCount() > 0);
        videos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        videos.layout(0, 0, 1080, 1920);
        // the newest first, each with its length
        assertEquals(2, videos.getCount());
        assertEquals("00:09", ((android.widget.TextView) videos.getChildAt(0).findViewById(R.id.video_duration)).getText().toString());
        assertEquals("01:05", ((android.widget.TextView) videos.getChildAt(1).findViewById(R.id.video_duration)).getText().toString());
        videos.getChildAt(0).performClick();

        Intent trim = shadowOf(list).getNextStartedActivity();
        assertEquals(cn.dradaria.neoshare.video.TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(newer, trim.getStringExtra("Url"));
        FeedSenderInfo draft = ShareManager.getInstance().getSenderInfo(trim.getStringExtra("feed_id"));
        assertEquals(newer, draft.getPhotos().get(0).getUrl());
        assertEquals("Rivers", draft.getLabels().get(0).getName());
    }
}
