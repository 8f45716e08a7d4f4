/*
 * Builds a list of the device's phone and SIM contacts, asks the server which of those numbers
 * belong to known users, and shows the matched list sorted by pinyin letter. After the contacts
 * permission step, a worker thread reads both sources into the shared contacts list, marks
 * repeated names with their numbers, drops repeated numbers, and posts the comma-joined numbers to
 * the main-thread handler. The handler then drives the rest as a chain of message codes: 4 sends
 * the server request, 1 merges the reply's relations and user ids into the contacts, and 0 sorts
 * and binds the list. Codes 2 and 3 show the error and empty states. Tapping a row opens a profile
 * screen only for contacts that the reply gave a user id.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.UserListParser;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsActivity extends AbstractActivity {

    private PinyinHelper pinyinHelper;

    private PinyinComparator pinyinComparator;

    private View contentView;

    private LoadingView loadingView;

    private ListView contactsListView = null;

    /**
     * Stays null until message 0 is handled, which is where it is created and bound to the list
     * view.
     */
    ContactsAdapter contactsAdapter = null; // 联系人适配器

    private CircleService circleService;

    /**
     * Created on the main thread with the no-argument constructor, so every message is handled on
     * the main thread, including those posted from the loader thread and the service callback, and
     * views may be touched here. Codes: 0 binds the list, 1 merges server users, 2 shows the error
     * state, 3 shows the empty state, 4 sends the request.
     */
    private Handler handler = new Handler() {

        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    AppLog.d("zpy", "initViews");
                    contactsListView = (ListView) findViewById(R.id.contactslist_id);
                    contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            FriendItem friendItem = (FriendItem) contactsAdapter.getItem(position);

                            AppLog.d("zpy", "userId:" + friendItem.getUserId());
                            // Contacts without a server user id do nothing when tapped; this
                            // covers unknown numbers and users whose relation is 2. The profile
                            // screen gets identity type 0 with the user id as the identity value.
                            if (friendItem.getUserId() != null && !TextUtils.isEmpty(friendItem.getUserId())) {
                                Intent intent = new Intent();
                                intent.putExtra("profile_identity_type", 0);
                                intent.putExtra("profile_identity_value", friendItem.getUserId());
                                intent.setClass(ContactsActivity.this, ProfileInfoFragmentActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                    AppLog.d("zpy", "mContactsList:" + (contacts == null) + ";pinyinComparator:"
                            + (pinyinComparator == null));
                    // Sorting runs after the merge and uses the sort letters assigned while
                    // loading. The comparator was created in loadContacts, which always runs
                    // before any message reaches this handler.
                    Collections.sort(contacts, pinyinComparator);
                    contactsAdapter = new ContactsAdapter(ContactsActivity.this, contacts);
                    contactsListView.setAdapter(contactsAdapter);
                    break;
                case 1:
                    // The content is revealed and the spinner hidden before the reply is merged.
                    contentView.setVisibility(View.VISIBLE);
                    loadingView.hideLoading();

                    if (msg.obj != null) {
                        List<User> users = (List<User>) msg.obj;
                        try {
                            int number = users.size();
                            for (int i = 0; i < number; i++) {
                                User user = users.get(i);
                                AppLog.d("zpy", "phone:" + user.getCover() + ",userid:"
                                        + user.getUserId() + ",rel:"
                                        + user.getRelation());

                                // A user's cover value is compared exactly against each contact's
                                // stripped phone number, and every contact with that number is
                                // updated. Example: cover "13800000000", relation "1", user id
                                // "u7" gives the matching contact relation 1 and user id u7. With
                                // relation "2" the contact gets relation 2 but no user id, so
                                // tapping it does nothing.
                                if (!TextUtils.isEmpty(user.getCover())) {
                                    for (int j = 0; j < contacts.size(); j++) {
                                        FriendItem friendItem = contacts.get(j);
                                        if (user.getCover().equals(friendItem.getPhone())) {
                                            try {
                                                // A relation that is not an integer throws here and
                                                // is swallowed, which leaves that contact unchanged
                                                // while the loop goes on.
                                                int relation = Integer.parseInt(user.getRelation());
                                                friendItem.setRelation(relation);
                                                if (relation != 2) {
                                                    friendItem.setUserId(user.getUserId());
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                }
                            }

                            // Binding is queued as message 0, so it runs after this message
                            // returns. An exception during the merge skips it.
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    loadingView.showError();
                    break;
                case 3:
                    loadingView.showEmpty(R.string.contacts_empty);
                    break;
                case 4:
                    // msg.obj is the comma-joined number string built by the loader. The reply
                    // comes back to responseListener, tagged with the method name passed here.
                    String phoneNum = msg.obj.toString();
                    String mToken = LoginHelper.getToken(ContactsActivity.this);
                    circleService.requestContactUsers(mToken, phoneNum,
                            "requestContactUsers", responseListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns service results into handler messages and acts only on replies tagged
     * "requestContactUsers". A parser error code of 1 counts as success and carries the parsed
     * user list as message 1. Any other code, or a transport error, becomes message 2, which shows
     * the error view.
     */
    private ServiceCallback responseListener = new ServiceCallback() {

        @Override
        public void onSuccess(String data, String method) {
            Message msg = handler.obtainMessage();
            if ("requestContactUsers".equals(method)) {
                JsonBaseParser response = new UserListParser();
                response.onRawResponse(data);
                if (response.getErrorCode() == 1) {
                    msg.what = 1;
                    msg.obj = response.getParsedResult();
                } else {
                    msg.what = 2;
                }
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onError(ServiceError error, String method) {
            Message msg = handler.obtainMessage();
            if ("requestContactUsers".equals(method)){
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }

    };

    /**
     * Runs on the worker thread started by loadContacts. It is the only code touching contacts
     * until it posts message 4 or 3, after which the handler reads and updates the list. Any
     * exception while reading either source is swallowed, and whatever was collected up to that
     * point is still processed below.
     */
    private Runnable loadContactsTask = new Runnable() {
        @Override
        public void run() {
            try {
                ContentResolver resolver = getContentResolver();
                // 获取手机联系人
                Cursor phoneCursor = resolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                        null);

                if (phoneCursor != null) {
                    while (phoneCursor.moveToNext()) {

                        // 得到手机号码
                        String phoneNumber = phoneCursor.getString(phoneCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Spaces and dashes are stripped before the length check. "138 0000-0000"
                        // becomes "13800000000" (11 characters) and is kept, while anything
                        // shorter than 11 or longer than 16 characters is skipped.
                        phoneNumber = phoneNumber.replaceAll(" ", "").replaceAll("-", "");
                        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11
                                || phoneNumber.length() > 16 || TextUtils.isEmpty(phoneNumber)) {
                            continue;
                        }

                        // 得到联系人名称
                        String contactName = phoneCursor.getString(phoneCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        Long contactid = phoneCursor.getLong(phoneCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                        Long photoId = phoneCursor
                                .getLong(phoneCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));

                        Bitmap contactPhoto = null;
                        // A photo is read only when the row has a positive photo id. It is decoded
                        // from the contact's photo stream, which is addressed by contact id.
                        if (photoId > 0) {
                            Uri uri = ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI, contactid);
                            InputStream input = ContactsContract.Contacts
                                    .openContactPhotoInputStream(resolver, uri);
                            contactPhoto = BitmapFactory.decodeStream(input);
                        }

                        // Checking the name here guarantees that updateSortLetter is called only
                        // with a non-blank name.
                        if (contactName != null && contactName.trim().length() > 0
                                && phoneNumber != null && phoneNumber.trim().length() > 0) {
                            FriendItem friendItem = new FriendItem(contactName, phoneNumber,contactPhoto);
                            updateSortLetter(friendItem);
                            contacts.add(friendItem);
                        }
                    }

                    phoneCursor.close();
                }

                // 获取sim卡联系人
                TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // SIM entries are read only when the SIM is ready. Rows are read by the column
                // names "number" and "name": a row without the number column is skipped, and a
                // missing name column yields null, so that row is skipped as well.
                boolean isSimReady = mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
                // 没有插sim卡，直接返回
                if (isSimReady) {
                    Cursor cursor = getContentResolver().query(Uri.parse("content://icc/adn"), null,
                            null, null, null);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            int index = cursor.getColumnIndex("number");
                            if (index == -1) {
                                continue;
                            }
                            String number = cursor.getString(index);

                            AppLog.d("zpy", "sim:" + number);
                            if (TextUtils.isEmpty(number)) {
                                continue;
                            }
                            number = number.replaceAll(" ", "").replaceAll("-", "");

                            if (number.length() < 11 || number.length() > 16
                                    || TextUtils.isEmpty(number)) {
                                continue;
                            }

                            index = cursor.getColumnIndex("name");
                            String contact = index != -1 ? cursor.getString(index) : null;

                            if (contact != null && contact.trim().length() > 0 && number != null
                                    && number.trim().length() > 0) {
                                // SIM entries carry no photo.
                                FriendItem friendItem = new FriendItem(contact, number,null);
                                updateSortLetter(friendItem);
                                contacts.add(friendItem);
                            }
                        }
                        cursor.close();
                    }
                }

            } catch (Exception e) {

            }

            // The count is taken before grouping. Grouping only reorders and renames entries, so
            // the count still matches the list that the loop below walks.
            int size = contacts.size();

            // Moves entries that share a name next to each other and appends each one's number to
            // its name so they can be told apart. Example: [Li 13800000001, Wang 13900000009, Li
            // 13700000002] becomes [Li (13800000001), Li (13700000002), Wang], and the unique name
            // Wang is left unchanged.
            List<FriendItem> result = new ArrayList<>();
            while (contacts.size() > 0) {
                FriendItem compareFriendItem = contacts.remove(0);
                result.add(compareFriendItem);
                String name = compareFriendItem.getName();

                int all = contacts.size();

                // The index advances only when nothing is removed, because a removal shifts the
                // next element into index i.
                for (int i = 0; i < all; ) {
                    FriendItem tmpFriendItem = contacts.get(i);
                    if (name.equals(tmpFriendItem.getName())) {
                        compareFriendItem.setName(name + " (" + compareFriendItem.getPhone() + ")");
                        tmpFriendItem.setName(tmpFriendItem.getName() + " (" + tmpFriendItem.getPhone() + ")");
                        result.add(tmpFriendItem);
                        contacts.remove(i);
                        all = contacts.size();
                    } else {
                        i++;
                    }
                }
            }

            // contacts now refers to the regrouped list. The old list object was emptied by the
            // loop.
            contacts = result;

            // Walks the list backwards so that removing index i does not shift entries still to be
            // visited. The last occurrence of a number is kept and earlier ones are dropped.
            // Example: numbers [p1, p2, p1] keep index 2, keep index 1 and remove index 0, giving
            // "p1,p2,".
            StringBuffer phoneNum = new StringBuffer();
            for (int i = size - 1; i >= 0; i--) {
                AppLog.d("zpy", "i:" + i + ";size:" + size);
                FriendItem friendItem = contacts.get(i);


                if (phoneNum.indexOf(friendItem.getPhone()) == -1) {
                    phoneNum.append(friendItem.getPhone());
                    phoneNum.append(",");
                } else {
                    contacts.remove(i);
                }
            }

            AppLog.d("zpy", "mContactsList size:" + contacts.size());

            // The trailing comma is cut before sending, so "p1,p2," is sent as "p1,p2". When no
            // usable numbers are left, message 3 shows the empty state and the server is not
            // called.
            if (phoneNum.toString().length() > 0) {
                String phoneNumber = phoneNum.toString();
                phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                AppLog.d("zpy", "phoneNum:" + phoneNumber);
                Message message = handler.obtainMessage(4, phoneNumber);
                handler.sendMessage(message);
            } else {
                handler.sendEmptyMessage(3);
            }

        }
    };
    private List<FriendItem> contacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_list);
        contacts = new ArrayList<>();
        contentView = findViewById(R.id.contacts_content_view);
        loadingView = (LoadingView) findViewById(R.id.contacts_loading);
        setTitleText(R.string.import_contacts);
        showBackView();
        circleService = CircleService.INSTANCE;
        // When the permission is not yet granted, loading waits for onRequestPermissionsResult
        // with request code 102.
        if (ContextCompat.checkSelfPermission(ContactsActivity.this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ContactsActivity.this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    102);
        } else {
            loadContacts();
        }
    }

    /**
     * Must run before the loader thread starts, because updateSortLetter and message 0 use the
     * helper and comparator created here. The content view stays hidden until message 1 arrives.
     */
    private void loadContacts() {
        pinyinHelper = PinyinHelper.getInstance();
        pinyinComparator = new PinyinComparator();
        loadingView.showLoading();
        contentView.setVisibility(View.GONE);
        new Thread(loadContactsTask).start();
    }

    /**
     * Takes the first character of the name's pinyin, uppercased. A letter A to Z becomes the sort
     * letter and anything else becomes "#". Example: pinyin starting with "z" gives "Z", while a
     * name starting with "1" gives "#".
     */
    private void updateSortLetter(FriendItem friendItem) {
        if (friendItem != null) {
            String pinyin = pinyinHelper.toPinyin(friendItem.getName()).substring(0, 1).toUpperCase();
            if (pinyin.matches("[A-Z]")) {
                friendItem.setSortLetter(pinyin.toUpperCase()); // 正则表达式，判断首字母是否是英文字母
            } else {
                friendItem.setSortLetter("#");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages keeps a queued 0, 1 or 4 from touching views or sending a
        // request after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        contacts.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For 102, loadContacts runs in both branches, and a denial only adds a toast naming the
        // missing contacts permission. For 103, the adapter is refreshed only when the SMS
        // permission is granted.
        switch (requestCode) {
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContacts();
                } else {
                    ToastUtil.show(
                            String.format(getString(R.string.have_no_permission), getString(R.string.contact)));
                    loadContacts();
                }
                break;

            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    contactsAdapter.refresh();
                } else {
                    ToastUtil.show(String.format(getString(R.string.have_no_permission), getString(R.string.sms)));
                }
                break;

            default:
                break;
        }
    }
}
