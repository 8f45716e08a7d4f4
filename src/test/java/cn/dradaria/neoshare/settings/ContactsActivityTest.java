package cn.dradaria.neoshare.settings;

import static cn.dradaria.neoshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.apiserver.Store;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Importing phone contacts: the contacts with a mobile number are listed, looked up on the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    /** The phone's contacts. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"data1", "display_name", "contact_id", "photo_id"});
            cursor.addRow(new Object[] {"138-0013-8000", "Lin", 1L, 0L});
            cursor.addRow(new Object[] {"10086", "Operator", 2L, 0L});
            cursor.addRow(new Object[] {"139 0000 1111", "Wu", 3L, 0L});
            return cursor;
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

    private Store store;

    @Before
    public void aSignedInUserWithContacts() throws Exception {
        ApiServer.start();
        store = ApiServer.store();
        store.clear();
        JsonObject session = new JsonObject();
        session.addProperty("token_id", "t-7");
        session.addProperty("user_id", "7");
        store.add("session", session);
        User me = new User();
        me.setUserId("7");
        signIn(RuntimeEnvironment.getApplication(), "t-7", me);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** XApplication's start makes the upgrade manager, a process-wide singleton: later tests make their own. */
    @After
    public void forgetTheUpgradeManager() throws Exception {
        java.lang.reflect.Field instance =
                cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theContactsWithAMobileNumberAreListedAndTheAppsUsersAmongThemMarked() throws Exception {
        JsonObject lin = new JsonObject();
        lin.addProperty("user_id", "8");
        lin.addProperty("phone", "13800138000");
        store.add("user", lin);
        JsonObject wu = new JsonObject();
        wu.addProperty("user_id", "9");
        wu.addProperty("phone", "13900001111");
        store.add("user", wu);
        JsonObject follow = new JsonObject();
        follow.addProperty("user_id", "7");
        follow.addProperty("follow_user_id", "9");
        store.add("follow", follow);
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.contactslist_id);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Lin", ((ContactEntry) list.getAdapter().getItem(0)).getName());
        ContactEntry first = (ContactEntry) list.getAdapter().getItem(0);
        ContactEntry second = (ContactEntry) list.getAdapter().getItem(1);
        assertEquals("13800138000", first.getNickname());
        // an app user whom the caller does not follow yet, and one whom the caller follows
        assertEquals("8", first.getUserId());
        assertEquals(0, first.getFollowState());
        assertEquals("9", second.getUserId());
        assertEquals(1, second.getFollowState());
    }
}
