package cn.dradaria.neoshare.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.share.adapter.PhotosRcvAdapter;
import cn.dradaria.neoshare.TestSupport;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Receiving photos that other apps share (ACTION_SEND / ACTION_SEND_MULTIPLE). */
@RunWith(RobolectricTestRunner.class)
public class ShareReceiverActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void permitted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void signIn() {
        User me = new User();
        me.setUserId("6");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-6", me);
    }

    private static File image(File file, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private static Intent sendMultiple(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .setClass(RuntimeEnvironment.getApplication(), ShareReceiverActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    @Test
    public void sharedPhotosOpenTheComposerWithThemAsItsTiles() throws Exception {
        signIn();
        File a = image(folder.newFile("a.jpg"), Bitmap.CompressFormat.JPEG);
        File b = image(folder.newFile("b.png"), Bitmap.CompressFormat.PNG);
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, sendMultiple(a, b))
                .setup().get();

        Intent compose = shadowOf(receiver).getNextStartedActivity();
        assertEquals(ShareFeedNewActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), compose.getStringArrayListExtra("paths"));
        assertEquals(1, compose.getIntExtra("FROM_THIRDPARTY_TYPE", -1));
        assertTrue(receiver.isFinishing());

        ShareFeedNewActivity composer = Robolectric.buildActivity(ShareFeedNewActivity.class, compose).setup().get();
        RecyclerView tiles = composer.findViewById(R.id.rv_photos);
        assertEquals(2, ((PhotosRcvAdapter) tiles.getAdapter()).getPhotoCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedTextFileIsRefusedAsNoImage() throws Exception {
        signIn();
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, sendMultiple(text))
                .setup().get();

        assertNull(shadowOf(receiver).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.image_unsupport), R.id.message));
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void gifsAndStillPhotosAreNotSharedTogether() throws Exception {
        signIn();
        File photo = image(folder.newFile("a.jpg"), Bitmap.CompressFormat.JPEG);
        File gif = image(folder.newFile("b.gif"), Bitmap.CompressFormat.PNG);
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, sendMultiple(photo, gif))
                .setup().get();

        assertNull(shadowOf(receiver).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.only_choose_one_type), R.id.message));
        assertTrue(receiver.isFinishing());
    }

    /** A JPEG whose XMP names an equirectangular projection and which is twice as wide as high. */
    private static File panorama(File file) throws Exception {
        image(file, Bitmap.CompressFormat.JPEG);
        XMPMetaFactory.getSchemaRegistry().registerNamespace(GPANO, "GPano");
        XMPMeta meta = XMPMetaFactory.create();
        meta.setProperty(GPANO, "ProjectionType", "equirectangular");
        byte[] xmp = XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions().setOmitPacketWrapper(true));
        byte[] header = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        int length = 2 + header.length + xmp.length;
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
        out.write(header);
        out.write(xmp);
        out.write(jpeg, 2, jpeg.length - 2);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static final String GPANO = "http://ns.google.com/photos/1.0/panorama/";

    /** A panorama goes up as it is: the composer offers no smaller copy. */
    @Test
    public void aSharedPanoramaIsSentAsTheOriginal() throws Exception {
        signIn();
        File sphere = panorama(folder.newFile("sphere.jpg"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setClass(app, ShareReceiverActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sphere));
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, send).setup().get();
        Intent compose = shadowOf(receiver).getNextStartedActivity();

        ShareFeedNewActivity composer = Robolectric.buildActivity(ShareFeedNewActivity.class, compose).setup().get();
        CheckBox original = (CheckBox) composer.findViewById(R.id.origin_photo_upload);
        assertEquals(View.GONE, original.getVisibility());
        assertTrue(original.isChecked());
    }

    /** A visitor is sent to sign in with the shared paths; the app's own files are never taken. */
    @Test
    public void aVisitorSignsInFirstAndTheAppsOwnFilesAreLeftOut() throws Exception {
        File mine = image(new File(app.getFilesDir(), "mine.jpg"), Bitmap.CompressFormat.JPEG);
        File theirs = image(folder.newFile("theirs.jpg"), Bitmap.CompressFormat.JPEG);
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, sendMultiple(mine, theirs))
                .setup().get();

        Intent login = shadowOf(receiver).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("fromGallery", false));
        assertEquals(Arrays.asList(theirs.getPath()), login.getStringArrayListExtra("paths"));
    }

    /** One shared video goes on to the trim step, with its path. */
    @Test
    public void aSharedVideoGoesOnToTheTrimStep() throws Exception {
        signIn();
        File walk = folder.newFile("walk.mp4");
        Files.write(walk.toPath(), new byte[4096]);
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .setClass(app, ShareReceiverActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(walk));
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, send).setup().get();

        Intent trim = shadowOf(receiver).getNextStartedActivity();
        assertEquals(cn.dradaria.neoshare.video.TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(walk.getPath(), trim.getStringExtra("Url"));
        assertTrue(receiver.isFinishing());
    }

    /** A video shared after a document is still the one that goes on to the trim step. */
    @Test
    public void aVideoSharedAfterADocumentGoesOnToTheTrimStep() throws Exception {
        signIn();
        File notes = folder.newFile("notes.txt");
        File walk = folder.newFile("walk.mp4");
        Files.write(walk.toPath(), new byte[4096]);
        ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, sendMultiple(notes, walk))
                .setup().get();

        assertEquals(walk.getPath(), shadowOf(receiver).getNextStartedActivity().getStringExtra("Url"));
    }
}
