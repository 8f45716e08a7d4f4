/*
 * Reads phone numbers from the device address book and the SIM, asks the server which of them
 * belong to registered users, and shows the merged list. A worker thread fills contacts, groups
 * equal names, removes duplicate numbers and sends the comma-joined numbers to the main-thread
 * handler. The handler starts the server query, and its result sets follow state and user ids on
 * matching entries before initViews sorts and binds the list. Reading starts whether or not
 * READ_CONTACTS is granted. The loading and destroyed flags decide whether the worker or onDestroy
 * empties the list.
 */
package cn.dradaria.neoshare.settings;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用户导入手机通讯录和SIM中的好友，显示联系人；
 */
@Instrumented
public class ContactsActivity extends AbstractActivity {

    /**
     * Written only by the worker until it sends its handler message; after that the main thread
     * merges, sorts and displays it.
     */
    private List<ContactEntry> contacts;
    private ListView listView = null;
    private ContactAdapter adapter = null;
    private FriendManager pinyinHelper;
    private ContactComparator pinyinComparator;
    /**
     * Holds the server request so onDestroy can cancel it.
     */
    private CancelableRegistry requestManager = new CancelableRegistry();
    private SocialRepository repository = new SocialRepository();
    private View contentView;
    private LoadingView loadingView;
    // Guarded by this: the loader thread and onDestroy agree on who clears contacts.
    private boolean loading;
    /**
     * Set in onDestroy under the same lock; the worker checks it after reading and clears the list
     * instead of posting results.
     */
    private boolean destroyed;
    /**
     * Created during field setup on the main thread, so these cases run there: 0 shows the list, 3
     * shows the empty state, and 4 queries the server with the comma-joined numbers in msg.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    initViews();
                    break;
                case 3:
                    loadingView.showFailedNotClickable(R.string.contacts_empty);
                    break;
                case 4:
                    String phone = msg.obj.toString();
                    queryRegisteredUsers(phone);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_list);
        contacts = new ArrayList<>();
        contentView = findViewById(R.id.contacts_content_view);
        loadingView = (LoadingView)findViewById(R.id.contacts_loading);

        setTitleText(R.string.import_contacts);
        showBackView();

        // Without the permission, the request result still ends in loadContacts, so reading
        // happens either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            requestContactsPermission();
        }
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private void loadContacts() {
        pinyinHelper = FriendManager.getInstance();
        pinyinComparator = new ContactComparator();
        // The loading view stays up until the server answers or the empty state replaces it.
        loadingView.showLoading();
        contentView.setVisibility(View.GONE);
        startLoadThread();
    }

    private void queryRegisteredUsers(String phone) {
        // The token and the comma-joined numbers are sent together, and registering the request
        // lets onDestroy cancel it.
        CancelableRequest request = repository.fetchFollowers(AccountPrefs.getAppTokenId(XApplication.getContext()), phone, new DataCallback() {
            @Override
            public void onSuccess3(Object result) {
                onUsersLoaded((List<User>) result);
            }

            public void onUsersLoaded(List<User> userList) {
                // Content is shown and loading hidden before the merge; the list gets its rows
                // only when message 0 runs initViews.
                contentView.setVisibility(View.VISIBLE);
                loadingView.hideLoading();
                if (userList == null) {
                    handler.sendEmptyMessage(0);
                } else {
                    mergeUserInfo(userList);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the loading view switches to a network error and no list is shown.
                loadingView.showNetworkError();
            }
        });
        requestManager.register(request);
    }

    /**
     * A null list leaves contacts as they are and sends nothing; the caller then shows the list
     * itself.
     */
    private void mergeUserInfo(List<User> userList) {
        if (userList != null) {
            try {
                final int count = userList.size();
                for (int i = 0; i < count; i++) {
                    User user = userList.get(i);
                    LogUtil2.logInfoTag("ContactsDebug", "phone:" + user.getPhoneNumber() + ",userid:" + user.getUserId() + ",rel:" + user.getRelation());
                    if (TextUtils.isEmpty(user.getPhoneNumber())) {
                        continue;
                    }
                    // Walking backwards keeps indices valid when remove(j) drops an entry.
                    for (int j = contacts.size() - 1; j >= 0; j--) {
                        ContactEntry contact = contacts.get(j);
                        // Contacts are matched on getNickname(), the same value the worker put
                        // into the number list.
                        if (user.getPhoneNumber().equals(contact.getNickname())) {
                            // Contacts whose user has isNotifyEnabled false are taken out of the
                            // list; the others get the relation as their follow state.
                            if (user.isNotifyEnabled()) {
                                try{
                                // A relation that is not an integer leaves the contact unchanged,
                                // because the exception is ignored.
                                int relation = Integer.parseInt(user.getRelation());
                                contact.setFollowState(relation);
                                // Relation 2 updates only the follow state; the contact gets no
                                // user id from this user.
                                if (relation != 2) {
                                    contact.setUserId(user.getUserId());
                                }
                                }catch(Exception e){}
                            } else {
                                contacts.remove(j);
                            }
                        }
                    }
                }
                // An exception while merging skips this message, so initViews is not reached from
                // here.
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startLoadThread() {
        synchronized (this) {
            // Set before the thread starts so onDestroy cannot clear the list while the worker is
            // still reading.
            loading = true;
        }
        new Thread(loadContactsTask).start();
    }

    private void initViews() {
        LogUtil2.logErrorTag("ContactsDebug", "initViews");
        listView = (ListView) findViewById(R.id.contactslist_id);
        // A row opens a profile only when its contact has a non-empty user id, which mergeUserInfo
        // sets from the server result.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CrashTrail.getInstance().onItemClickEnter(view,position,ContactsActivity.class);
                ContactEntry contact = (ContactEntry) adapter.getItem(position);
                LogUtil2.logInfoTag("ContactsDebug", "userId:" + contact.getUserId());
                if (contact.getUserId() != null
                        && !TextUtils.isEmpty(contact.getUserId())) {
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", contact.getUserId());
                    intent.setClass(ContactsActivity.this,
                            ProfileInfoFragmentActivity.class);
                    startActivity(intent);
                }
            }

        });
        LogUtil2.logErrorTag("ContactsDebug", "mContactsList:" + (contacts == null)
                + ";pinyinComparator:" + (pinyinComparator == null));
        // The list is sorted with ContactComparator just before binding, and each call builds a
        // new adapter.
        Collections.sort(contacts, pinyinComparator);
        adapter = new ContactAdapter(this, contacts);
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds contacts so entries with equal names sit together in first-seen order, and each
     * member of a name group gets " (" + nickname + ")" as its phone. Example: [Li 111, Wang 222,
     * Li 333] becomes [Li, Li, Wang], with the two Li entries set to " (111)" and " (333)". The
     * entry count does not change.
     */
    private void groupSameNames() {
        List<ContactEntry> newList = new ArrayList<ContactEntry>();
        while (contacts.size() > 0) {
            ContactEntry inst = contacts.remove(0);// 取出第一个对象
            newList.add(inst);
            int cnt = contacts.size();
            int i = 0;
            while (i < cnt) {

                ContactEntry other = contacts.get(i);
                if (inst.getName().equals(other.getName())) {
                    inst.setPhone(" (" + inst.getNickname() + ")");
                    other.setPhone(" (" + other.getNickname() + ")");
                    newList.add(other);
                    contacts.remove(i);
                    cnt = contacts.size();
                    // i is not advanced after a removal because the next entry has shifted into
                    // position i.
                    continue;
                }
                i++;
            }
        }
        contacts = newList;
    }

    /**
     * 得到手机通讯录联系人信息
     **/
    private void readPhoneContacts(Context context) {

        // Rows come from the phone data table, one row per number, so a contact with two numbers
        // yields two entries.
        ContentResolver resolver = context.getContentResolver();
        // 获取手机联系人
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
                null, null);
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                // 得到手机号码
                String phoneNumber = phoneCursor.getString(phoneCursor
                        .getColumnIndex("data1"));
                // Spaces and dashes are stripped before the length test, so "123-4567-8901"
                // becomes "12345678901", which has 11 characters and passes.
                phoneNumber = phoneNumber.replaceAll(" ", "");
                phoneNumber = phoneNumber.replaceAll("-", "");
                // 当手机号码为空或则格式不正确时，略过
                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }
                // Only numbers of 11 to 16 characters after stripping are kept.
                if (!(phoneNumber != null && phoneNumber.length() >= 11
                        && phoneNumber.length() <= 16 && !TextUtils
                        .isEmpty(phoneNumber))) {
                    continue;
                }
                // 得到联系人名称
                String contactName = phoneCursor.getString(phoneCursor
                        .getColumnIndex("display_name"));

                // 得到联系人ID
                Long contactid = phoneCursor.getLong(phoneCursor
                        .getColumnIndex("contact_id"));

                // 得到联系人头像ID
                Long photoid = phoneCursor.getLong(phoneCursor
                        .getColumnIndex("photo_id"));

                // 得到联系人头像Bitamp
                Bitmap contactPhoto = null;

                // photoid 大于0 表示联系人有头像
                if (photoid > 0) {
                    // A positive photo_id means the contact has a photo, which is read through the
                    // contact URI built from contact_id and decoded to a bitmap.
                    Uri uri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, contactid);
                    InputStream input = ContactsContract.Contacts
                            .openContactPhotoInputStream(resolver, uri);
                    contactPhoto = BitmapFactoryInstrumentation.decodeStream(input);
                }

                // A row with a blank display name is dropped.
                if (contactName != null && contactName.trim().length() > 0
                        && phoneNumber != null
                        && phoneNumber.trim().length() > 0) {
                    ContactEntry contact = new ContactEntry(contactName,
                            phoneNumber, contactPhoto, null);
                    setPinyinInitial(contact);
                    contacts.add(contact);
                }

            }

            phoneCursor.close();
        }
        // 取得sim卡联系人
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        // SIM entries are added only when the SIM reports ready.
        if (simState == TelephonyManager.SIM_STATE_READY) {
            readSimContacts();
        }
    }

    /**
     * Sets the sort key to the upper-cased first letter of the name's pinyin when that letter is A
     * to Z, and to "#" otherwise. For example, pinyin starting with "z" gives "Z", and pinyin
     * starting with a digit gives "#".
     */
    private void setPinyinInitial(ContactEntry contact) {
        if (contact == null) {
            return;
        }
        String initial = pinyinHelper.getPinyin(contact.getName()).substring(0,
                1).toUpperCase();
        if (initial.matches("[A-Z]")) {
            contact.setSortKey(initial.toUpperCase());
        } else {
            contact.setSortKey("#");
        }
    }

    private void readSimContacts() {

        Uri simUri = Uri.parse("content://icc/adn");
        Cursor simCursor = getContentResolver().query(simUri, null, null, null,
                null);
        if (simCursor != null) {
            while (simCursor.moveToNext()) {
                // 当手机号码为空或则格式不正确时，略过
                int indexPhone = simCursor.getColumnIndex("number");
                // Rows without a number or name column are skipped. Kept rows follow the same
                // stripping and 11-to-16 length rule as phone contacts and never have a photo.
                if (indexPhone != -1) {
                    String phoneNumber = simCursor.getString(indexPhone);
                    LogUtil2.logErrorTag("ContactsDebug", "sim:" + phoneNumber);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        phoneNumber = phoneNumber.replaceAll(" ", "");
                        phoneNumber = phoneNumber.replaceAll("-", "");
                        if (!(phoneNumber != null && phoneNumber.length() >= 11
                                && phoneNumber.length() <= 16 && !TextUtils
                                .isEmpty(phoneNumber))) {
                            continue;
                        }
                        int index_name = simCursor.getColumnIndex("name");
                        String contactName = null;
                        if (index_name != -1) {
                            contactName = simCursor.getString(index_name);
                            Bitmap contactPhoto = null;
                            if (contactName != null
                                    && contactName.trim().length() > 0
                                    && phoneNumber != null
                                    && phoneNumber.trim().length() > 0) {
                                ContactEntry contact = new ContactEntry(
                                        contactName, phoneNumber,
                                        contactPhoto, null);
                                setPinyinInitial(contact);
                                contacts.add(contact);
                            }
                        }
                    }
                }
            }

            simCursor.close();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending handler messages are dropped so no UI work runs after destruction.
        handler.removeCallbacksAndMessages(null);
        synchronized (this) {
            destroyed = true;
            // While the worker is still running it owns the list and clears it itself when it sees
            // destroyed.
            if (!loading) {
                contacts.clear();
            }
        }
        // Cancels the server request registered in queryRegisteredUsers.
        requestManager.cancelAll();
    }

    private void requestContactsPermission() {
        // Code 102 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 102);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 102:
                // Either answer leads to loadContacts; a denial only adds a toast first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContacts();
                } else {
                    ToastUtil.showToast(String.format(getString(R.string.have_no_permission), getString(R.string.contact)));
                    loadContacts();
                }
                break;
            case 103:
                // Code 103 is the SMS permission, and on grant the adapter sends its invite SMS.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adapter.sendInviteSms();
                } else {
                    ToastUtil.showToast(String.format(getString(R.string.have_no_permission), getString(R.string.sms)));
                }
                break;
            default:
        }
    }

    /**
     * Each lifecycle override reports to the ActivityInfo tracing calls around the framework call.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    private Runnable loadContactsTask = new Runnable() {

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // A failure while reading is ignored, so whatever was read before it is still grouped
            // and sent.
            try {
                readPhoneContacts(ContactsActivity.this);// 将通讯录成员读取到contacts中
            } catch (Exception e) {

            }
            // count equals the size after groupSameNames, because grouping moves every entry.
            int count = contacts.size();
            groupSameNames();
            StringBuffer phoneList = new StringBuffer();
            // Duplicate numbers are removed walking backwards, so the highest-index entry for a
            // number is kept and removals do not shift unvisited indices. indexOf matches anywhere
            // in the joined text, so a number that already appears inside it counts as a
            // duplicate.
            for (int i = count - 1; i >= 0; i--) {// 手机号码去重
                LogUtil2.logErrorTag("ContactsDebug", "i:" + i + ";size:" + count);
                ContactEntry contact = contacts.get(i);
                int start = phoneList.indexOf(contact.getNickname());
                if (start == -1) {
                    phoneList.append(contact.getNickname());
                    phoneList.append(",");
                } else {
                    contacts.remove(i);
                }
            }
            // Under the lock the worker gives up ownership; if onDestroy already ran, it clears
            // the list and posts nothing.
            synchronized (ContactsActivity.this) {
                loading = false;
                if (destroyed) {
                    contacts.clear();
                    return;
                }
            }
            LogUtil2.logErrorTag("ContactsDebug", "mContactsList size:" + contacts.size());
            if (phoneList.toString().length() > 0) {
                String phone = phoneList.toString();
                // The trailing comma is cut, so "111,222," is sent as "111,222".
                phone = phone.substring(0, phone.length() - 1);
                LogUtil2.logInfoTag("ContactsDebug", "phoneNum:" + phone);
                Message msg = handler.obtainMessage(4, phone);
                handler.sendMessage(msg);

            } else {
                // When no usable numbers remain, the empty-contacts state is shown.
                handler.sendEmptyMessage(3);
            }
        }

    };
}
