package cn.dradaria.neoshare.upload;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.jpeg;
import static cn.dradaria.neoshare.TestSupport.signIn;
import static cn.dradaria.neoshare.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The upload queue for photos that are not posts: a new profile portrait is authorised, uploaded
 * and confirmed at the API server, which then holds it as the user's portrait (or home cover).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherPhotoUploadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object[]> events = new ArrayList<>();
    private Store store;

    private final UploadListener listener = new UploadListener() {
        @Override
        public void onAuthFailed(String channel, String reason) {
            events.add(new Object[] {"auth failed", channel, reason});
        }

        @Override
        public void onUploadSuccess(String channel, Object data) {
            events.add(new Object[] {"uploaded", channel, data});
        }

        @Override
        public void onUploadFailed(String channel, String reason) {
            events.add(new Object[] {"upload failed", channel, reason});
        }

        @Override
        public void onConfirmSuccess(String channel, Object data) {
            events.add(new Object[] {"confirmed", channel, data});
        }

        @Override
        public void onConfirmFailed(String channel, String reason) {
            events.add(new Object[] {"confirm failed", channel, reason});
        }
    };

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        me.setNickname("ten");
        signIn(context, "t-10", me);
    }

    @Test
    public void aNewPortraitIsUploadedAndBecomesTheUsersPortrait() throws Exception {
        OtherPhotoSenderInfo portrait = upload(OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO);

        assertEquals(2, events.size());
        assertEquals("uploaded", events.get(0)[0]);
        assertEquals("confirmed", events.get(1)[0]);
        assertEquals(portrait.getUuid(), events.get(1)[1]);
        String url = ((HeadShotInfo) events.get(1)[2]).getOriginalUrl();
        JsonObject me = store.first("user", "user_id", "10");
        assertNotNull(me);
        assertEquals(url, me.get("avatar").getAsString());
    }

    @Test
    public void aNewHomeCoverIsUploadedAndBecomesTheUsersCover() throws Exception {
        OtherPhotoSenderInfo cover = upload(OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_COVER_PHOTO);

        assertEquals("confirmed", events.get(1)[0]);
        assertEquals(cover.getUuid(), events.get(1)[1]);
        String url = ((ProfileCoverInfo) events.get(1)[2]).getCoverUrl();
        assertEquals(url, store.first("user", "user_id", "10").get("cover").getAsString());
    }

    @Test
    public void aPortraitOfAnExpiredSessionIsReportedAsRefused() throws Exception {
        store.clear();
        OtherPhotoUploadManager.getInstance().addListener(listener);
        OtherPhotoSenderInfo portrait = send("expired.jpg", OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO);
        await("the refusal", () -> events.size() >= 1);
        OtherPhotoUploadManager.getInstance().removeListener(listener);

        assertEquals("auth failed", events.get(0)[0]);
        assertEquals(portrait.getUuid(), events.get(0)[1]);
    }

    @Test
    public void aCoverSentWhileThePortraitIsUnderWayIsUploadedAndConfirmedAfterIt() throws Exception {
        OtherPhotoUploadManager.getInstance().addListener(listener);
        OtherPhotoSenderInfo portrait = send("portrait.jpg", OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO);
        OtherPhotoSenderInfo cover = send("cover.jpg", OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_COVER_PHOTO);
        await("both confirmations", () -> events.size() >= 4);
        OtherPhotoUploadManager.getInstance().removeListener(listener);

        assertEquals(portrait.getUuid(), events.get(1)[1]);
        assertEquals("confirmed", events.get(3)[0]);
        assertEquals(cover.getUuid(), events.get(3)[1]);
    }

    /** Sends a small photo of the type through the queue. */
    private OtherPhotoSenderInfo send(String name, OtherPhotoSenderInfo.PhotoSenderInfoType type) throws Exception {
        OtherPhotoSenderInfo info = SenderInfoFactory.createSenderInfo(new SenderInfoFactory.SenderInfoBuilder()
                .setPath(jpeg(folder.newFile(name)).getAbsolutePath())
                .setType(type));
        OtherPhotoUploadManager.getInstance().submit(info);
        return info;
    }

    /** Sends a small photo of the type through the queue and waits for its upload and confirmation. */
    private OtherPhotoSenderInfo upload(OtherPhotoSenderInfo.PhotoSenderInfoType type) throws Exception {
        File jpeg = folder.newFile("me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        OtherPhotoSenderInfo info = SenderInfoFactory.createSenderInfo(new SenderInfoFactory.SenderInfoBuilder()
                .setPath(jpeg.getAbsolutePath())
                .setType(type));
        OtherPhotoUploadManager.getInstance().addListener(listener);
        OtherPhotoUploadManager.getInstance().submit(info);

        long end = System.currentTimeMillis() + 20000;
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        OtherPhotoUploadManager.getInstance().removeListener(listener);
        return info;
    }
}
