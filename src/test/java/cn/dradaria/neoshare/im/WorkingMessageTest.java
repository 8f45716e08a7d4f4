package cn.dradaria.neoshare.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.PhotoViewDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.service.db.MessageDao;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The private chat: a letter typed to a user goes out through the outgoing queue to the server,
 * and the server's answer marks it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkingMessageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Store store;

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", (JsonObject) new JsonParser().parse(
                "{\"token_id\":\"t-10\",\"access_key\":\"k-10\",\"user_id\":\"10\"}"));
        User me = new User();
        me.setUserId("10");
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-10");
        account.setAccessKey("k-10");
        account.setSecretKey("s-10");
        account.setUser(me);
        AccountPrefs.saveAccountInfo(RuntimeEnvironment.getApplication(), account);
    }

    @After
    public void clearTheServer() {
        store.clear();
    }

    @Test
    public void aTypedLetterIsSentToItsTalker() throws Exception {
        User talker = new User();
        talker.setUserId("30");
        talker.setNickname("friend");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WorkingMessageListActivity.class);
        open.putExtra("talker", talker);
        WorkingMessageListActivity chat = Robolectric.buildActivity(WorkingMessageListActivity.class, open).setup().get();

        ((EditText) chat.findViewById(R.id.add_comment_edit)).setText("see you at nine");
        chat.findViewById(R.id.add_comment_send).performClick();

        long end = System.currentTimeMillis() + 10000;
        while (store.rows("letter").isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        JsonObject letter = store.rows("letter").get(0);
        assertEquals("10", letter.get("sender_id").getAsString());
        assertEquals("30", letter.get("receiver_id").getAsString());
        assertEquals("see you at nine", letter.get("content").getAsString());

        // The server's answer marks the local letter sent, in the session the server gave it.
        int session = letter.get("session_id").getAsInt();
        end = System.currentTimeMillis() + 10000;
        while (MessageDao.getSessionIdByTalker(chat, "30") != session && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(session, MessageDao.getSessionIdByTalker(chat, "30"));
    }

    @Test
    public void aPickedPhotoIsUploadedThenSentAsALetter() throws Exception {
        File jpeg = folder.newFile("moon.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the uploader sends the user's nickname in a header
        AccountPrefs.setNickName(RuntimeEnvironment.getApplication(), "Mia");
        User talker = new User();
        talker.setUserId("30");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WorkingMessageListActivity.class);
        open.putExtra("talker", talker);
        WorkingMessageListActivity chat = Robolectric.buildActivity(WorkingMessageListActivity.class, open).setup().get();

        pickPhoto(chat, jpeg);

        long end = System.currentTimeMillis() + 15000;
        while (store.rows("letter").isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        JsonObject letter = store.rows("letter").get(0);
        assertEquals(1, letter.get("type").getAsInt());
        String authentication = letter.get("authentication").getAsString();
        assertEquals(jpeg.length(), store.first("upload", "token", authentication).get("size").getAsLong());

        // the sent photo (once the chat lists it and marks it sent) opens in the photo viewer, decoded from its file
        Intent[] opened = new Intent[1];
        TestSupport.await("the sent photo opens", () -> {
            View sent = chat.findViewById(R.id.right_img_layout);
            return sent != null && sent.performClick()
                    && (opened[0] = TestSupport.startedTo(chat, PhotoViewDetailActivity.class)) != null;
        });
        Activity viewer = Robolectric.buildActivity(PhotoViewDetailActivity.class, opened[0]).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.findViewById(R.id.photoview_item).getWidth() > 0);
    }

    @Test
    public void aPhotoTheServerWillNotTakeToldByItsReason() throws Exception {
        ApiServer.register("auth/get_authentication.action", call -> {
            throw new cn.dradaria.apiserver.ApiError("2012", "photos are paused for you");
        });
        try {
            File jpeg = TestSupport.jpeg(folder.newFile("sun.jpg"));
            WorkingMessageListActivity chat = chatWith("30");
            pickPhoto(chat, jpeg);
            TestSupport.await("the reason told", () -> ShadowToast.getLatestToast() != null && "photos are paused for you".equals(
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString()));
        } finally {
            new cn.dradaria.apiserver.PublishEndpoints().install();
        }
    }

    @Test
    public void thePhotoButtonsPickerSendsAPreviewedPhotoAtItsOriginalSize() throws Exception {
        File jpeg = folder.newFile("harbour.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        User talker = new User();
        talker.setUserId("30");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WorkingMessageListActivity.class);
        open.putExtra("talker", talker);
        WorkingMessageListActivity chat = Robolectric.buildActivity(WorkingMessageListActivity.class, open).setup().get();
        chat.findViewById(R.id.select_photo).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(WmImageSelectionActivity.class.getName(), pick.getComponent().getClassName());
        WmImageSelectionActivity picker = Robolectric.buildActivity(WmImageSelectionActivity.class, pick).setup().get();

        // the user previews the photo and asks for the original size
        OriginPhotoSelectActivity preview = Robolectric.buildActivity(OriginPhotoSelectActivity.class,
                new Intent().putExtra("photoPath", jpeg.getAbsolutePath())).setup().get();
        ((CheckBox) preview.findViewById(R.id.origin_photo)).setChecked(true);
        preview.findViewById(R.id.send).performClick();
        Intent chosen = shadowOf(preview).getResultIntent();
        assertFalse(chosen.getBooleanExtra("compress", true));
        picker.onActivityResult(7, Activity.RESULT_OK, chosen);

        long end = System.currentTimeMillis() + 10000;
        while (!picker.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        Photo photo = shadowOf(picker).getResultIntent().getParcelableExtra("photo_detail");
        assertEquals(jpeg.getAbsolutePath(), photo.getUrl());
        assertFalse(photo.getCompress());

        // a sent photo opens full size from the chat
        WmPhotoActivity viewer = Robolectric.buildActivity(WmPhotoActivity.class,
                new Intent().putExtra("photoPath", jpeg.getAbsolutePath())).setup().get();
        ImageView shown = (ImageView) viewer.findViewById(R.id.photoview);
        end = System.currentTimeMillis() + 10000;
        while (shown.getDrawable() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(shown.getDrawable() != null);
    }

    /** The chat's photo picker hands back this photo, compressed as it is by default. */
    private static void pickPhoto(WorkingMessageListActivity chat, File jpeg) {
        Photo photo = new Photo();
        photo.setUrl(jpeg.getAbsolutePath());
        photo.setType(1);
        photo.setCompress(true);
        photo.setCompressLocalPath(jpeg.getAbsolutePath());
        chat.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("photo_detail", photo));
    }

    private WorkingMessageListActivity chatWith(String talkerId) {
        User talker = new User();
        talker.setUserId(talkerId);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WorkingMessageListActivity.class);
        open.putExtra("talker", talker);
        return Robolectric.buildActivity(WorkingMessageListActivity.class, open).setup().get();
    }

    @Test
    public void aSentLetterLeavesTheBoxEmpty() throws Exception {
        WorkingMessageListActivity chat = chatWith("30");
        EditText box = (EditText) chat.findViewById(R.id.add_comment_edit);
        box.setText("see you at nine");
        chat.findViewById(R.id.add_comment_send).performClick();
        assertEquals("", box.getText().toString());
    }

    @Test
    public void writingToAStrangerAsksToFollowAndPayItsPriceFromTheUsersCoins() throws Exception {
        store.add("user", TestSupport.row("user_id", "99", "nickname", "Service", "official", "1"));
        store.add("user", TestSupport.row("user_id", "30", "nickname", "friend"));
        store.add("letter_price", TestSupport.row("price", "5"));
        store.add("wealth", TestSupport.row("user_id", "10", "creditTaskName", "sign", "wealthNumber", "20",
                "createTime", "1700000000000"));
        chatWith("30");

        TestSupport.await("the price asked", () -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.message_textview)).getText().toString().contains("5"));
        ask.findViewById(R.id.dialog_button_positive).performClick();

        TestSupport.await("the payment", () -> !store.rows("letter_pay").isEmpty());
        assertEquals("30", store.first("letter_pay", "user_id", "10").get("dest_user_id").getAsString());
        assertEquals(1, store.where("follow", "user_id", "10").size());
        int coins = 0;
        for (JsonObject record : store.where("wealth", "user_id", "10")) {
            coins += record.get("wealthNumber").getAsInt();
        }
        assertEquals(15, coins);
    }

    @Test
    public void aTalkerOnTheUsersBlacklistIsToldAndTakenOffFromTheMenu() throws Exception {
        store.add("user", TestSupport.row("user_id", "99", "nickname", "Service", "official", "1"));
        store.add("user", TestSupport.row("user_id", "30", "nickname", "friend"));
        store.add("blacklist", TestSupport.row("user_id", "10", "black_user_id", "30"));
        WorkingMessageListActivity chat = chatWith("30");
        String told = chat.getString(R.string.letter_talker_be_added_black_list);
        TestSupport.await("the blacklist told", () -> ShadowToast.getLatestToast() != null
                && told.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString()));

        chat.findViewById(R.id.next2_layout).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int remove = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            if (chat.getString(R.string.letter_remove_from_blacklist).equals(
                    ((cn.dradaria.neoshare.view.MenuPopupWindow.MenuItem) menu.getItemAtPosition(i)).getText())) {
                remove = i;
            }
        }
        menu.performItemClick(null, remove, remove);
        TestSupport.await("the talker taken off", () -> store.rows("blacklist").isEmpty());
    }
}
