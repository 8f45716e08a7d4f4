package cn.dradaria.neoshare.photocontest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.TestSupport;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A photo contest entrant's information: the registration with an identity code that no one else
 * holds, the entrant's page with the registration and works as the API server holds them, its
 * editing, and the extra information form.
 */
@RunWith(RobolectricTestRunner.class)
public class EntrantInformationTest {

    private static final String CODE = "11010519491231002X";

    private Store store;

    @Before
    public void signedInUser() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        store.add("session", TestSupport.row("token_id", "t-10", "user_id", "10"));
        User me = new User();
        me.setUserId("10");
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "t-10", me);
    }

    private static JsonObject entrant(String user, String code, String name) {
        return TestSupport.row("user_id", user, "identity_code", code, "name", name,
                "email", "ann@example.org", "qq", "12345", "birthday", "1990-1-2",
                "address", "1 Lake Road", "zip_code", "100000", "mobile", "13800138000",
                "tel", "010-1234567", "gender", "2", "province", "");
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The text of the last toast (the app's toasts hold their text in a view of their own). */
    private static String latestToast() {
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private static boolean codeIsFree(EditIdentityInfoActivity form) throws Exception {
        Field available = EditIdentityInfoActivity.class.getDeclaredField("identityAvailable");
        available.setAccessible(true);
        return available.getBoolean(form);
    }

    @Test
    public void anEntrantRegistersWithAFreeIdentityCode() throws Exception {
        EditIdentityInfoActivity form = Robolectric.buildActivity(EditIdentityInfoActivity.class)
                .setup().get();
        type(form, R.id.identify_code_info_et, CODE);
        TestSupport.await("the code checked", () -> codeIsFree(form));
        type(form, R.id.name_info_et, "Ann");
        type(form, R.id.email_info_et, "ann@example.org");
        type(form, R.id.qq_info_et, "12345");
        type(form, R.id.birthday_info_et, "1990-1-2");
        type(form, R.id.address_info_et, "1 Lake Road");
        type(form, R.id.zipcode_info_et, "100000");
        type(form, R.id.mobile_info_et, "13800138000");
        type(form, R.id.tel_info_et, "010-1234567");
        form.findViewById(R.id.radioFemale).performClick();
        form.findViewById(R.id.next_setup_btn).performClick();

        TestSupport.await("the registration kept", () -> store.first("contest_user", "user_id", "10") != null);
        JsonObject kept = store.first("contest_user", "user_id", "10");
        assertEquals(CODE, kept.get("identity_code").getAsString());
        assertEquals("Ann", kept.get("name").getAsString());
        assertEquals("13800138000", kept.get("mobile").getAsString());
        assertEquals("2", kept.get("gender").getAsString());
    }

    @Test
    public void aCodeThatAnotherEntrantHoldsIsRefused() throws Exception {
        store.add("contest_user", entrant("11", CODE, "Bob"));
        EditIdentityInfoActivity form = Robolectric.buildActivity(EditIdentityInfoActivity.class)
                .setup().get();
        TextView result = (TextView) form.findViewById(R.id.identify_code_result);
        type(form, R.id.identify_code_info_et, CODE);
        TestSupport.await("the code checked", () -> result.getText().length() > 0);

        assertEquals(form.getString(R.string.id_regisered), result.getText().toString());
        form.findViewById(R.id.next_setup_btn).performClick();
        assertEquals(form.getString(R.string.id_can_not_register), latestToast());
        assertNull(store.first("contest_user", "user_id", "10"));
    }

    @Test
    public void aMalformedCodeOrMobileNumberIsRefusedBeforeAnythingIsSent() throws Exception {
        EditIdentityInfoActivity form = Robolectric.buildActivity(EditIdentityInfoActivity.class)
                .setup().get();
        type(form, R.id.identify_code_info_et, "1101051949123100AB");
        assertEquals(form.getString(R.string.id_error), latestToast());
        assertFalse(codeIsFree(form));

        type(form, R.id.identify_code_info_et, CODE);
        TestSupport.await("the code checked", () -> codeIsFree(form));
        type(form, R.id.name_info_et, "Ann");
        type(form, R.id.email_info_et, "ann@example.org");
        type(form, R.id.qq_info_et, "12345");
        type(form, R.id.birthday_info_et, "1990-1-2");
        type(form, R.id.address_info_et, "1 Lake Road");
        type(form, R.id.zipcode_info_et, "100000");
        type(form, R.id.mobile_info_et, "2380013800");
        type(form, R.id.tel_info_et, "010-1234567");
        form.findViewById(R.id.next_setup_btn).performClick();
        assertEquals(form.getString(R.string.check_input_error), latestToast());
        assertTrue(store.rows("contest_user").isEmpty());
    }

    @Test
    public void theEntrantsPageShowsTheRegistrationAndWorksAndEditsTheRegistration() throws Exception {
        store.add("contest_user", entrant("10", CODE, "Ann"));
        store.add("album", TestSupport.row("id", "501", "name", "Lakeside", "cover", "w/501.jpg"));
        store.add("contest_work", TestSupport.row("album_id", "501", "user_id", "10", "status", "20"));
        MyInfoActivity page = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        TextView name = (TextView) page.findViewById(R.id.my_name);
        android.widget.GridView works = (android.widget.GridView) page.findViewById(R.id.my_works_gridview);
        TestSupport.await("the page filled", () -> name.getText().length() > 0 && works.getCount() == 1);

        assertEquals(page.getString(R.string.my_name) + " Ann", name.getText().toString());
        assertEquals(page.getString(R.string.my_phone) + " 13800138000",
                ((TextView) page.findViewById(R.id.my_phonenum)).getText().toString());
        android.view.View work = works.getAdapter().getView(0, null, works);
        assertEquals(page.getString(R.string.has_check),
                ((TextView) work.findViewById(R.id.my_works_status)).getText().toString());

        page.findViewById(R.id.my_more_info).performClick();
        Intent edit = Shadows.shadowOf(page).getNextStartedActivity();
        EditIdentityInfoActivity form = Robolectric.buildActivity(EditIdentityInfoActivity.class, edit)
                .setup().get();
        EditText nameField = (EditText) form.findViewById(R.id.name_info_et);
        assertEquals("Ann", nameField.getText().toString());
        assertFalse(form.findViewById(R.id.identify_code_info_et).isEnabled());
        nameField.setText("Ann Lee");
        form.findViewById(R.id.next_setup_btn).performClick();

        TestSupport.await("the edit answered", form::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
        assertEquals("Ann Lee", store.first("contest_user", "user_id", "10").get("name").getAsString());
        assertEquals(CODE, store.first("contest_user", "user_id", "10").get("identity_code").getAsString());
    }

    private static FieldPair field(String name, String value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(name);
        parcel.writeString(value);
        parcel.setDataPosition(0);
        FieldPair pair = FieldPair.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return pair;
    }

    @Test
    public void theInformationFormIsSentOnlyWhenEveryFieldIsFilled() throws Exception {
        ArrayList<FieldPair> fields = new ArrayList<>();
        fields.add(field("Camera", "X100"));
        fields.add(field("School", ""));
        Intent open = new Intent().putParcelableArrayListExtra("contest_info_field_pairs", fields);
        FillOutInformationActivity form = Robolectric.buildActivity(FillOutInformationActivity.class, open)
                .setup().get();
        LinearLayout root = (LinearLayout) form.findViewById(R.id.info_layout);
        TextView save = (TextView) root.getChildAt(root.getChildCount() - 1);

        save.performClick();
        assertEquals(form.getString(R.string.fillout_full_hint), latestToast());
        assertTrue(store.rows("entrant_info").isEmpty());

        EditText school = (EditText) ((LinearLayout) root.getChildAt(1)).getChildAt(1);
        school.setText("Art \"Academy\"");
        save.performClick();
        TestSupport.await("the form saved", form::isFinishing);
        JsonObject info = store.rows("entrant_info").get(0).getAsJsonObject("info");
        assertEquals("X100", info.get("Camera").getAsString());
        assertEquals("Art \"Academy\"", info.get("School").getAsString());
    }
}
