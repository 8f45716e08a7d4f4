package cn.dradaria.neoshare.profile.view;

import static cn.dradaria.neoshare.TestSupport.await;
import static cn.dradaria.neoshare.TestSupport.row;
import static cn.dradaria.neoshare.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The signed-in user's profile editing and settings, opened from the Me tab as the app opens
 * them, on what the API server stand-in keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;
    private FragmentTabsActivity main;

    /** Ann (10) is signed in and has put Bob (20) on her blacklist. */
    @Before
    public void signedInUserOnTheMeTab() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", row("token_id", "t-10", "access_key", "k-10", "user_id", "10"));
        store.add("user", row("user_id", "10", "nickname", "Ann", "signature", "hello", "sex", "1"));
        store.add("user", row("user_id", "20", "nickname", "Bob"));
        store.add("blacklist", row("user_id", "10", "black_user_id", "20"));
        User me = new User();
        me.setUserId("10");
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-10");
        account.setAccessKey("k-10");
        account.setUser(me);
        AccountPrefs.saveAccountInfo(app, account);
        main = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        ShadowLooper.idleMainLooper();
        await(() -> "Ann".equals(((TextView) main.findViewById(R.id.tv_name)).getText().toString()));
    }

    @After
    public void forgetTheTracker() throws Exception {
        new ProfilePageTest().forgetTheTracker();
    }

    /** The screen that a click on the view opens, started as the app starts it. */
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private SettingActivity settings() {
        return open(main, R.id.iv_profile_setting, SettingActivity.class);
    }

    private String setting(String name) {
        for (JsonObject row : store.where("setting", "user_id", "10")) {
            if (name.equals(row.get("name").getAsString())) {
                return row.get("value").getAsString();
            }
        }
        return null;
    }

    @Test
    public void editedProfileInformationIsKeptAndReadBack() throws Exception {
        store.add("credit", row("user_id", "10", "level", "3", "medal_name", "Night Owl"));
        final ProfileSettingActivity editor = open(main, R.id.profile_user_info, ProfileSettingActivity.class);
        final EditText sign = (EditText) editor.findViewById(R.id.sign);
        await(() -> "hello".equals(sign.getText().toString()));
        // the level and medal of the user's rows, as the Me tab reads its level
        assertTrue(((TextView) editor.findViewById(R.id.level)).getText().toString().startsWith("Lv3 "));
        assertEquals("Night Owl", ((TextView) editor.findViewById(R.id.tv_medal)).getText().toString());
        sign.setText("out taking photos");
        ((EditText) editor.findViewById(R.id.nickname)).setText("Annie");
        editor.findViewById(R.id.next3_layout).performClick();
        await(() -> "Annie".equals(store.first("user", "user_id", "10").get("nickname").getAsString()));
        assertEquals("out taking photos", store.first("user", "user_id", "10").get("signature").getAsString());

        ProfileSettingActivity again = open(main, R.id.profile_user_info, ProfileSettingActivity.class);
        final EditText signAgain = (EditText) again.findViewById(R.id.sign);
        await(() -> "out taking photos".equals(signAgain.getText().toString()));
        assertEquals("Annie", ((EditText) again.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void messageRemindersSwitchedOffAreSentWhenTheScreenIsLeft() throws Exception {
        MessageRemindSettingActivity reminders = open(settings(), R.id.setting_remind, MessageRemindSettingActivity.class);
        reminders.findViewById(R.id.comment_rl).performClick();
        reminders.onBackPressed();
        await(() -> setting("commentsMessageSet") != null);
        final String comments = setting("commentsMessageSet");

        reminders = open(settings(), R.id.setting_remind, MessageRemindSettingActivity.class);
        reminders.findViewById(R.id.comment_rl).performClick();
        reminders.onBackPressed();
        await(() -> !comments.equals(setting("commentsMessageSet")));
    }

    @Test
    public void preferencesSwitchTheCopyrightProtectionOnTheServer() throws Exception {
        UserPreferenceSettingActivity preferences = open(settings(), R.id.user_preference_root,
                UserPreferenceSettingActivity.class);
        preferences.findViewById(R.id.copyright_protection_root).performClick();
        await(() -> setting("copyright") != null);
        final String first = setting("copyright");
        preferences = open(settings(), R.id.user_preference_root, UserPreferenceSettingActivity.class);
        preferences.findViewById(R.id.copyright_protection_root).performClick();
        await(() -> !first.equals(setting("copyright")));
    }

    @Test
    public void aSecondSwitchOfTheCopyrightProtectionBeforeTheReplyIsSentToo() throws Exception {
        UserPreferenceSettingActivity preferences = open(settings(), R.id.user_preference_root,
                UserPreferenceSettingActivity.class);
        preferences.findViewById(R.id.copyright_protection_root).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (setting("copyright") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        final String first = setting("copyright");
        // switched back while the first reply still waits: the server gets the value shown
        preferences.findViewById(R.id.copyright_protection_root).performClick();
        await(() -> !first.equals(setting("copyright")));
    }

    @Test
    public void theChosenFeedDisplayModeIsKeptAndAnnounced() throws Exception {
        UserPreferenceSettingActivity preferences = open(settings(), R.id.user_preference_root,
                UserPreferenceSettingActivity.class);
        ShowWaySettingActivity showWay = open(preferences, R.id.first_page_show_way, ShowWaySettingActivity.class);
        int other = cn.dradaria.neoshare.Settings.INSTANCE.getFeedListDisplayMode() == 2 ? 1 : 2;
        showWay.findViewById(other == 1 ? R.id.first_show_way : R.id.second_show_way).performClick();
        showWay.findViewById(R.id.tv_show_way_setting_finish).performClick();
        assertTrue(showWay.isFinishing());
        assertEquals(other, cn.dradaria.neoshare.Settings.INSTANCE.getFeedListDisplayMode());
        assertEquals("feedlist_display_mode_changed", shadowOf(app).getBroadcastIntents().get(
                shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void theBlacklistShowsTheBlockedUsersAndTakesOneOff() throws Exception {
        ProfileBlackListActivity blacklist = open(settings(), R.id.black_list_users, ProfileBlackListActivity.class);
        final ListView list = listIn((ViewGroup) blacklist.getWindow().getDecorView());
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
                + list.getFooterViewsCount());
        int position = list.getHeaderViewsCount();
        View bob = list.getAdapter().getView(position, null, list);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.user_nickname)).getText().toString());
        bob.findViewById(R.id.remove_black_list_btn).performClick();
        await(() -> store.where("blacklist", "user_id", "10").isEmpty());
    }

    @Test
    public void feedbackOfAChosenTypeIsSent() throws Exception {
        store.add("feedback_type", row("type", "bug", "title", "Something is broken", "sub_title", "Tell us", "is_show_time", "0"));
        FeedbackActivity feedback = open(settings(), R.id.setting_feedback, FeedbackActivity.class);
        final RecyclerView types = (RecyclerView) feedback.findViewById(R.id.recycler_view);
        // the server's types come before the app's own delete-account entry
        await(() -> ProfilePageTest.laidOut(types).getChildCount() == 2);
        types.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("The map is empty");
        feedback.findViewById(R.id.publish_layout).performClick();
        await(() -> !store.rows("feedback").isEmpty());
        List<JsonObject> sent = store.rows("feedback");
        assertEquals("bug", sent.get(0).get("type").getAsString());
        assertEquals("The map is empty", sent.get(0).get("content").getAsString());
        assertEquals("10", sent.get(0).get("user_id").getAsString());
    }

    @Test
    public void feedbackWrittenAfterTheScreenIsTurnedIsSent() throws Exception {
        store.add("feedback_type", row("type", "bug", "title", "Something is broken", "sub_title", "Tell us", "is_show_time", "0"));
        SettingActivity settings = settings();
        settings.findViewById(R.id.setting_feedback).performClick();
        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        final RecyclerView types = (RecyclerView) screen.get().findViewById(R.id.recycler_view);
        await(() -> ProfilePageTest.laidOut(types).getChildCount() == 2);
        types.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        FeedbackActivity feedback = screen.recreate().get();
        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("The map is empty");
        feedback.findViewById(R.id.publish_layout).performClick();
        await(() -> !store.rows("feedback").isEmpty());
        assertEquals("The map is empty", store.rows("feedback").get(0).get("content").getAsString());
    }

    @Test
    public void feedbackWithAPhotoUploadsThePhotoAndSendsIt() throws Exception {
        store.add("feedback_type", row("type", "bug", "title", "Something is broken", "sub_title", "Tell us", "is_show_time", "0"));
        FeedbackActivity feedback = open(settings(), R.id.setting_feedback, FeedbackActivity.class);
        final RecyclerView types = (RecyclerView) feedback.findViewById(R.id.recycler_view);
        await(() -> ProfilePageTest.laidOut(types).getChildCount() == 2);
        types.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // the photo list's add item opens the picker, which answers with the picked photo
        RecyclerView photos = ProfilePageTest.laidOut((RecyclerView) feedback.findViewById(R.id.rv_photos));
        photos.getChildAt(photos.getChildCount() - 1).findViewById(R.id.iv_image).performClick();
        Intent picker = shadowOf(feedback).peekNextStartedActivityForResult().intent;
        assertEquals(FeedbackImageSelectionActivity.class.getName(), picker.getComponent().getClassName());
        cn.dradaria.neoshare.feed.model.Attachment photo = new cn.dradaria.neoshare.feed.model.Attachment();
        photo.setUrl(ProfilePageTest.photo(new java.io.File(feedback.getCacheDir(), "map.jpg")).getPath());
        java.util.ArrayList<cn.dradaria.neoshare.feed.model.Attachment> picked = new java.util.ArrayList<>();
        picked.add(photo);
        shadowOf(feedback).receiveResult(picker, 2, new Intent().putParcelableArrayListExtra("key_selected", picked));
        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("The map is empty");
        feedback.findViewById(R.id.publish_layout).performClick();
        await(() -> !store.rows("feedback").isEmpty());
        JsonObject upload = store.rows("upload").get(0);
        assertTrue(upload.get("complete").getAsBoolean());
        assertEquals(upload.get("uuid").getAsString(), store.rows("feedback").get(0).get("photo_urls").getAsString());
    }

    /** The intent as another screen gets it: through a parcel, its lists copied (the host hands on the same objects). */
    private static Intent parcelled(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void aFeedbackPhotoTakenOffInItsPreviewLeavesTheFeedback() throws Exception {
        store.add("feedback_type", row("type", "bug", "title", "Something is broken", "sub_title", "Tell us", "is_show_time", "0"));
        FeedbackActivity feedback = open(settings(), R.id.setting_feedback, FeedbackActivity.class);
        final RecyclerView types = (RecyclerView) feedback.findViewById(R.id.recycler_view);
        await(() -> ProfilePageTest.laidOut(types).getChildCount() == 2);
        types.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView photos = ProfilePageTest.laidOut((RecyclerView) feedback.findViewById(R.id.rv_photos));
        photos.getChildAt(photos.getChildCount() - 1).findViewById(R.id.iv_image).performClick();
        Intent picker = shadowOf(feedback).getNextStartedActivityForResult().intent;
        java.util.ArrayList<cn.dradaria.neoshare.feed.model.Attachment> picked = new java.util.ArrayList<>();
        for (String name : new String[] {"map.jpg", "list.jpg"}) {
            cn.dradaria.neoshare.feed.model.Attachment photo = new cn.dradaria.neoshare.feed.model.Attachment();
            photo.setUrl(ProfilePageTest.photo(new java.io.File(feedback.getCacheDir(), name)).getPath());
            picked.add(photo);
        }
        shadowOf(feedback).receiveResult(picker, 2, new Intent().putParcelableArrayListExtra("key_selected", picked));
        ShadowLooper.idleMainLooper();

        assertEquals(3, photos.getAdapter().getItemCount());
        // the first photo's preview: taken off there, and back to the feedback
        ProfilePageTest.laidOut(photos).getChildAt(0).findViewById(R.id.iv_image).performClick();
        Intent preview = shadowOf(feedback).getNextStartedActivityForResult().intent;
        FeedbackImagePreviewDeleteActivity page = Robolectric.buildActivity(FeedbackImagePreviewDeleteActivity.class,
                parcelled(preview)).setup().get();
        page.findViewById(R.id.tv_delete).performClick();
        page.onBackPressed();
        shadowOf(feedback).receiveResult(preview, shadowOf(page).getResultCode(), parcelled(shadowOf(page).getResultIntent()));
        ShadowLooper.idleMainLooper();
        // the photo left and the add item
        assertEquals(2, photos.getAdapter().getItemCount());
        assertEquals(picked.get(1).getUrl(), ((cn.dradaria.neoshare.profile.adapter.PhotosAdapter)
                photos.getAdapter()).getDataList().get(0).getUrl());
    }

    @Test
    public void theBusinessCardShowsTheSignedInUser() throws Exception {
        final BusinessCardActivity card = open(settings(), R.id.iv_setting_qrcode, BusinessCardActivity.class);
        await(() -> "Ann".equals(((TextView) card.findViewById(R.id.tv_business_card_name)).getText().toString()));
        assertEquals("hello", ((TextView) card.findViewById(R.id.tv_business_card_sign)).getText().toString());
        // its QR code holds the link that opens Ann's page
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                card.findViewById(R.id.tv_business_card_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String link = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(
                        qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("openshare://cn.dradaria.neoshare/profile?userId=10", link);
    }

    @Test
    public void theAboutPageLinksTheAgreementAndThePrivacyPolicy() throws Exception {
        AboutDetailActivity about = open(settings(), R.id.setting_about, AboutDetailActivity.class);
        CharSequence reminder = ((TextView) about.findViewById(R.id.tv_protocol_reminder)).getText();
        android.text.style.ClickableSpan[] links = ((android.text.Spanned) reminder).getSpans(0, reminder.length(),
                android.text.style.ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals(about.getString(R.string.user_protocol), reminder.subSequence(
                ((android.text.Spanned) reminder).getSpanStart(links[0]), ((android.text.Spanned) reminder).getSpanEnd(links[0])).toString());
    }

    @Test
    public void aCertifiedUserSeesTheCertificationThatTheServerKeeps() throws Exception {
        store.add("certificate", row("user_id", "10", "realName", "Ann Lee", "credentialsType", "1",
                "credentialsNumber", "11010519491231002X", "phoneNumber", "13800000031", "authenticateData", "Street photographer",
                "authState", "3"));
        // a certified user's level, as her profile keeps it
        User me = AccountPrefs.buildUserFromPrefs(app);
        me.setLevel(1);
        AccountPrefs.saveUser(app, me);
        final CertificateInfoActivity info = open(settings(), R.id.big_v_layout, CertificateInfoActivity.class);
        await(() -> "Ann Lee".equals(((TextView) info.findViewById(R.id.tv_real_name)).getText().toString()));
        assertEquals("Street photographer", ((TextView) info.findViewById(R.id.tv_info)).getText().toString());
        assertEquals(info.getString(R.string.v_id_type_id), ((TextView) info.findViewById(R.id.tv_id_type)).getText().toString());

        // giving it up asks for a reason, which the server takes with the certification away
        info.findViewById(R.id.tv_button_cancel).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment reason = (android.support.v4.app.DialogFragment) info
                .getSupportFragmentManager().findFragmentByTag("NeoShareInputDialog");
        ((EditText) reason.getDialog().findViewById(R.id.et_input)).setText("no longer a pro");
        reason.getDialog().findViewById(R.id.btn_confirm).performClick();
        await(() -> info.getString(R.string.v_delete_submit_success).equals(
                ((TextView) info.findViewById(R.id.tv_top_banner)).getText().toString()));
        assertTrue(store.where("certificate", "user_id", "10").isEmpty());
    }

    @Test
    public void aPhotoOfTheCertificationIsTakenOffFromItsPreviewWhenItIsModified() throws Exception {
        store.add("certificate", row("user_id", "10", "realName", "Ann Lee", "credentialsType", "1",
                "credentialsNumber", "11010519491231002X", "phoneNumber", "13800000031", "authState", "3",
                "credentialsPhoto", "http://127.0.0.1:9/id.jpg"));
        User me = AccountPrefs.buildUserFromPrefs(app);
        me.setLevel(1);
        AccountPrefs.saveUser(app, me);
        final CertificateInfoActivity info = open(settings(), R.id.big_v_layout, CertificateInfoActivity.class);
        await(() -> "Ann Lee".equals(((TextView) info.findViewById(R.id.tv_real_name)).getText().toString()));
        info.findViewById(R.id.tv_button_modify).performClick();
        org.robolectric.android.controller.ActivityController<CertificateApplyActivity> screen = Robolectric
                .buildActivity(CertificateApplyActivity.class, shadowOf(info).getNextStartedActivityForResult().intent)
                .setup();
        CertificateApplyActivity apply = screen.get();
        View idPhoto = apply.findViewById(R.id.iv_image);
        assertEquals("http://127.0.0.1:9/id.jpg", idPhoto.getTag(R.id.photo));

        idPhoto.performClick();
        Intent preview = shadowOf(apply).getNextStartedActivityForResult().intent;
        CertificateImagePreviewDeleteActivity page = Robolectric.buildActivity(CertificateImagePreviewDeleteActivity.class,
                preview).setup().get();
        page.findViewById(R.id.tv_delete).performClick();
        shadowOf(apply).receiveResult(preview, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(null, idPhoto.getTag(R.id.photo));
        // closed, as the screen stops listening to the uploads of later screens then
        screen.destroy();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aCertificationEditThatChangesOnlyItsWordsIsSentWithItsPhotosKept() throws Exception {
        JsonObject certified = row("user_id", "10", "realName", "Ann Lee", "credentialsType", "1",
                "credentialsNumber", "11010519491231002X", "phoneNumber", "13800000031", "authenticateData", "Street photographer",
                "authState", "3", "credentialsPhoto", "http://127.0.0.1:9/id.jpg");
        certified.add("proveDataPhotos", new com.google.gson.JsonArray());
        certified.getAsJsonArray("proveDataPhotos").add("http://127.0.0.1:9/work.jpg");
        store.add("certificate", certified);
        User me = AccountPrefs.buildUserFromPrefs(app);
        me.setLevel(1);
        AccountPrefs.saveUser(app, me);
        final CertificateInfoActivity info = open(settings(), R.id.big_v_layout, CertificateInfoActivity.class);
        await(() -> "Ann Lee".equals(((TextView) info.findViewById(R.id.tv_real_name)).getText().toString()));
        tap(info.getWindow(), info.findViewById(R.id.tv_button_modify));
        org.robolectric.android.controller.ActivityController<CertificateApplyActivity> screen = Robolectric
                .buildActivity(CertificateApplyActivity.class, shadowOf(info).getNextStartedActivityForResult().intent)
                .setup();
        final CertificateApplyActivity apply = screen.get();
        ((EditText) apply.findViewById(R.id.et_certificate_info)).setText("Portrait photographer");
        tap(apply.getWindow(), apply.findViewById(R.id.tv_submit));
        await(() -> apply.getString(R.string.v_apply_submitted).equals(
                ((TextView) apply.findViewById(R.id.tv_submit)).getText().toString()));
        JsonObject edited = store.first("certificate", "user_id", "10");
        assertEquals("Portrait photographer", edited.get("authenticateData").getAsString());
        assertEquals("http://127.0.0.1:9/id.jpg", edited.get("credentialsPhoto").getAsString());
        screen.destroy();
    }

    /** Gives the screen a photo as the picker that it opened for this view returns one. */
    private static void pickPhoto(Activity screen, int viewId, String name) throws Exception {
        screen.findViewById(viewId).performClick();
        Intent picker = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(cn.dradaria.neoshare.profile.CertificateApplyImageSelectionActivity.class.getName(), picker.getComponent().getClassName());
        cn.dradaria.neoshare.feed.model.Attachment photo = new cn.dradaria.neoshare.feed.model.Attachment();
        photo.setUrl(ProfilePageTest.photo(new java.io.File(screen.getCacheDir(), name)).getPath());
        java.util.ArrayList<cn.dradaria.neoshare.feed.model.Attachment> picked = new java.util.ArrayList<>();
        picked.add(photo);
        shadowOf(screen).receiveResult(picker, 2, new Intent().putParcelableArrayListExtra("key_selected", picked));
    }

    @Test
    public void aUserWhoPassesTheChecksAppliesForTheCertificationWithPhotos() throws Exception {
        JsonObject ann = store.first("user", "user_id", "10");
        ann.addProperty("avatar", "http://127.0.0.1:9/ann.jpg");
        ann.addProperty("real_name", "Ann Lee");
        store.add("post", row("user_id", "10", "create_time", "1000"));
        store.add("follow", row("user_id", "20", "follow_user_id", "10"));
        final CertificateCheckActivity check = open(settings(), R.id.big_v_layout, CertificateCheckActivity.class);
        final TextView fans = (TextView) check.findViewById(R.id.tv_status_fans);
        await(() -> check.getString(R.string.v_check_pass).equals(fans.getText().toString()));
        check.findViewById(R.id.tv_submit).performClick();
        await(() -> shadowOf(check).peekNextStartedActivity() != null);
        Intent intent = shadowOf(check).getNextStartedActivity();
        CertificateApplyActivity apply = Robolectric.buildActivity(CertificateApplyActivity.class, intent).setup().get();
        ((EditText) apply.findViewById(R.id.et_real_name)).setText("Ann Lee");
        ((EditText) apply.findViewById(R.id.et_id)).setText("11010519491231002X");
        ((EditText) apply.findViewById(R.id.et_phone)).setText("13800000031");
        ((EditText) apply.findViewById(R.id.et_certificate_info)).setText("Street photographer");
        pickPhoto(apply, R.id.iv_image, "id.jpg");
        pickPhoto(apply, R.id.iv_image_1, "work.jpg");
        apply.findViewById(R.id.tv_submit).performClick();
        await(() -> store.first("certificate", "user_id", "10") != null);
        JsonObject applied = store.first("certificate", "user_id", "10");
        assertEquals("Ann Lee", applied.get("realName").getAsString());
        assertEquals(2, applied.get("authState").getAsInt());
        assertEquals(1, applied.getAsJsonArray("proveDataPhotos").size());
        assertTrue(applied.get("credentialsPhoto").getAsString().contains("uploaded"));
        // the checks hear of the submission, so their button no longer opens a second application
        await(() -> shadowOf(apply).getResultCode() == 2);
        shadowOf(check).receiveResult(intent, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
        org.robolectric.shadows.ShadowToast.reset();
        check.findViewById(R.id.tv_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(check.getString(R.string.v_apply_submit_success), ((TextView) org.robolectric.shadows.ShadowToast
                .getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theRealNameGivenOnThePageThatTheCertificationChecksOpenPassesTheCheck() throws Exception {
        final CertificateCheckActivity check = open(settings(), R.id.big_v_layout, CertificateCheckActivity.class);
        final TextView realName = (TextView) check.findViewById(R.id.tv_status_real_name);
        await(() -> check.getString(R.string.v_check_go_pass).equals(realName.getText().toString()));
        cn.dradaria.neoshare.login.CertificationActivity page = open(check, R.id.tv_status_real_name,
                cn.dradaria.neoshare.login.CertificationActivity.class);
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) page.findViewById(R.id.webview)).getChildAt(0);
        java.net.URL served = new java.net.URL(shadowOf(web).getLastLoadedUrl());
        assertEquals(System.getProperty("neoshare.api.base") + "user/authenticate/real_name.html", served.toString());
        // the page as served; the WebView runs no script, so its request is sent as the script sends it
        java.net.HttpURLConnection get = (java.net.HttpURLConnection) served.openConnection();
        assertEquals(200, get.getResponseCode());
        String html = new java.util.Scanner(get.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("<input id=\"real_name\"") && html.contains("androidJs.getTokenId()"));
        java.net.HttpURLConnection send = (java.net.HttpURLConnection) new java.net.URL(served, "save_real_name.action").openConnection();
        send.setDoOutput(true);
        send.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        send.getOutputStream().write(("access_key=" + AccountPrefs.getAccessKey(app) + "&real_name=Ann+Lee").getBytes("UTF-8"));
        assertEquals(200, send.getResponseCode());

        final CertificateCheckActivity again = open(settings(), R.id.big_v_layout, CertificateCheckActivity.class);
        final TextView passed = (TextView) again.findViewById(R.id.tv_status_real_name);
        await(() -> again.getString(R.string.v_check_pass).equals(passed.getText().toString()));
    }

    static ListView listIn(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                return (ListView) child;
            }
            if (child instanceof ViewGroup && listIn((ViewGroup) child) != null) {
                return listIn((ViewGroup) child);
            }
        }
        return null;
    }
}
