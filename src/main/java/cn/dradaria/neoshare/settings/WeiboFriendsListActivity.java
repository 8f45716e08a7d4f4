/*
 * Shows the signed-in user's Weibo friends and lets the user follow, unfollow or invite each one.
 * loadFriends asks Weibo for the friend list and parses each friend into a ContactEntry in the
 * shared friends list. It then posts their ids to the handler, which calls fetchFriendStatus to
 * ask the app server about those ids. The server's users come back through the handler to
 * mergeUsers, which updates or drops entries, sorts them and binds FriendsAdapter. Row buttons
 * share one click listener that chooses follow, the unfollow dialog or a Weibo share invite, and
 * each action writes its result back into the same entries and refreshes the adapter.
 */
package cn.dradaria.neoshare.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.thirdparty.WeiboFriendFetcher;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.SinaWeiboBindRequest;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.service.parser.UserListParser;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.WeiboShareHelper;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此页面显示使用新浪微博登录时，从新浪获取到的用户所在的列表。
 */
@Instrumented
public class WeiboFriendsListActivity extends AbstractActivity {

    private ListView listView;
    private LoadingView loadingView;
    /**
     * Built in onCreate from the stored Weibo token and expiry, and used only to build
     * weiboFetcher.
     */
    private Oauth2AccessToken accessToken;
    private WeiboFriendFetcher weiboFetcher;
    private FriendManager friendManager;
    private ContactComparator comparator;
    /**
     * Shared by the Weibo callback, the handler, the click handlers and FriendsAdapter, which
     * keeps this same list rather than a copy, so any change here shows in the rows on the next
     * notifyDataSetChanged.
     */
    private List<ContactEntry> friends = new ArrayList<ContactEntry>();
    private View contentView;
    private IWeiboShareAPI shareApi;
    private FriendsAdapter adapter;
    /**
     * Puts every network result onto the looper of the thread that creates the activity, so
     * loading-view and list updates happen there and in the order they were posted. Message codes:
     * 1 Weibo fetch or parse failed, 2 server status list ready, 3 status request failed, 4 no
     * friend ids, 5 ids ready.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    loadingView.showFailed();
                    break;
                }
                // The content view is shown and the spinner hidden before merging; with a null
                // list mergeUsers returns at once, so no adapter is bound.
                case 2: {
                    contentView.setVisibility(View.VISIBLE);
                    loadingView.hideLoading();
                    if (msg.obj == null) {
                        mergeUsers(null);
                    } else {
                        @SuppressWarnings("unchecked")
                        List<User> users = (List<User>) msg.obj;
                        mergeUsers(users);
                    }
                    break;
                }
                case 3: {
                    loadingView.showFailed();
                    break;
                }
                case 4: {
                    loadingView.showFailedTextRes(R.string.xinlang_friend_empty);
                    break;
                }
                // obj is the comma-joined id string from sendFriendIdsMessage; the status request
                // uses the app's own token, not the Weibo token.
                case 5: {
                    fetchFriendStatus(AccountPrefs
                                    .getAppTokenId(WeiboFriendsListActivity.this),
                            (String) msg.obj);
                    break;
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace start and end calls bracket the whole of onCreate so the agent times the setup
        // and the first request.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_friends_list);
        // Must run before loadFriends, which calls loadingView.showLoading straight away.
        initViews();
        accessToken = new Oauth2AccessToken(AccountPrefs.getWeiboAccessToken(this),
        		AccountPrefs.getWeiboAccessExpire(this));
        // weiboFetcher must exist before loadFriends runs below.
        weiboFetcher = new WeiboFriendFetcher(accessToken);
        friendManager = FriendManager.getInstance();
        comparator = new ContactComparator();

        // Registers the Weibo share API once here; shareInvite later asks it whether the Weibo app
        // is installed and able to share.
        shareApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        shareApi.registerApp();

        // 请求新浪微博好友列表
        loadFriends();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        setTitleText(R.string.import_xinlang);
        showBackView();
        listView = (ListView) findViewById(R.id.weibolist_id);
        loadingView = (LoadingView) findViewById(R.id.weibo_loading);
        contentView = findViewById(R.id.contacts_content_view);
    }

    /**
     * 排序与绑定
     */
    private void sortAndBind() {
        // Sorting must come before the adapter is built, because the adapter's constructor counts
        // headerCount from the front of the sorted list.
        Collections.sort(friends, comparator);
        adapter = new FriendsAdapter(friends);
        listView.setAdapter(adapter);
    }

    /**
     * 从sina服务器获取微博好友列表
     */
    private void loadFriends() {
        loadingView.showLoading();
        // The stored Weibo uid selects whose friends are fetched.
        String uid = AccountPrefs.getWeiboUid(this);
        weiboFetcher.getUserFriends(uid, new RequestListener() {

            @Override
            public void onWeiboException(WeiboException e) {
                LogUtil2.logInfoTag("dbg", "onWeiboException:" + e.getMessage());
                // Code 1 makes the loading view show its failed state.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onComplete(final String response) {
                LogUtil2.logInfoTag("dbg", "-->getWeiboFriends" + response);
                JSONObject json;
                try {
                    // A reply without a "users" array, or with JSON that does not parse, is
                    // treated like a Weibo error and sends code 1.
                    json = new JSONObject(response);
                    if (json.has("users")) {
                        JSONArray arr = json.getJSONArray("users");
                        for (int i = 0; i < arr.length(); i++) {
                            // Entries are appended to the shared list, so a second call would add
                            // duplicates rather than replace the first set.
                            friends.add(parseFriend(arr.getJSONObject(i)));
                        }
                        // Only reached once every user has parsed; a JSONException part way stops
                        // the loop and sends code 1 instead, keeping the entries already added.
                        sendFriendIdsMessage();
                    } else {
                        handler.sendEmptyMessage(1);
                    }

                } catch (JSONException e) {
                    handler.sendEmptyMessage(1);
                }

            }

        });
    }

    /**
     * update initial by ContactEntry's name.
     *
     * @param entry
     */
    private void updateInitial(ContactEntry entry) {
        if (entry != null) {
            String sortKey = null;
            // The sort key is the first letter of the string getPinyin returns for the name,
            // upper-cased. For example "zhang" gives "Z" and "3d" gives "#". If the string is null
            // or empty the sort key is left unset.
            sortKey = friendManager.getPinyin(entry.getName());
            if (sortKey != null && sortKey.length() > 0) {
                String s = sortKey.substring(0, 1).toUpperCase();
                if (s.matches("[A-Z]")) {
                    entry.setSortKey(s.toUpperCase());
                } else
                    entry.setSortKey("#");
            }
        }
    }

    /**
     * 从每个jsonobject里解析出id、name和icon。class内部方法
     *
     * @param obj
     * @return
     * @throws JSONException
     */
    private ContactEntry parseFriend(JSONObject obj) throws JSONException {
        // Any of the three fields missing from the JSON is left unset on the entry rather than
        // causing an error.
        ContactEntry entry = new ContactEntry();
        if (obj.has("id"))
            entry.setThirdId(obj.getString("id"));
        if (obj.has("screen_name"))
            entry.setName(obj.getString("screen_name"));
        if (obj.has("profile_image_url"))
            entry.setAvatarUrl(obj.getString("profile_image_url"));
        // Every Weibo friend starts in state 2, the invite state, until mergeUsers applies what
        // the server reports.
        entry.setFollowState(2);
        updateInitial(entry);
        return entry;
    }

    private void sendFriendIdsMessage() {
        if (friends != null && friends.size() > 0) {
            // Joins the third-party ids with commas and no trailing comma; ids "11", "22", "33"
            // give "11,22,33".
            StringBuffer idsBuffer = new StringBuffer();
            int size = friends.size();
            for (int i = 0; i < size; i++) {
                idsBuffer.append((friends.get(i)).getThirdId());
                if (i < (size - 1)) {
                    idsBuffer.append(",");
                }
            }
            // The joined string can be empty only when the list holds a single entry whose id is
            // empty; that case, like an empty list, sends code 4 for the empty-friends text.
            if (!TextUtils.isEmpty(idsBuffer.toString())) {
                handler.obtainMessage(5, idsBuffer.toString()).sendToTarget();
            } else {
                handler.sendEmptyMessage(4);
            }

        } else {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * 根据API返回的好友列表与微博好友列表合并
     *
     * @param users
     */
    private void mergeUsers(List<User> users) {

        // A null list returns before sortAndBind, so the list view gets no adapter.
        if (users == null) {
            return;
        }
        if (users == null)
            return;
        try {
            int size = users.size();
            // For each server user with a third-party id, the matching Weibo entry is found by
            // comparing ids.
            for (int i = 0; i < size; i++) {
                User u = users.get(i);
                String thirdId = u.getThirdId();
                if (!TextUtils.isEmpty(thirdId)) {
                    // Find the matching weibo friend
                    int asize = friends.size();
                    // Scans from the end of the list; once a match is removed the loop breaks, so
                    // the index is never used again after the removal.
                    for (int j = asize - 1; j >= 0; j--) {
                        ContactEntry entry = friends.get(j);
                        String weiboId = entry.getThirdId();
                        if (thirdId.equals(weiboId)) {
                            try {
                                // The relation arrives as a string. If it does not parse, the
                                // catch swallows the error, no break happens, and the scan goes on
                                // to earlier entries.
                                int followInt = Integer.parseInt(u.getRelation());
                                // Relations 1 and 3 remove the entry from the list entirely; for
                                // example, a server user whose id is "42" with relation "3" drops
                                // the Weibo friend "42".
                                if (followInt == 1 || followInt == 3) {
                                    friends.remove(j);
                                } else {
                                    // Any other relation becomes the entry's follow state. The
                                    // server user id is stored only when the state is not 2, so
                                    // entries still in state 2 keep a null user id.
                                    entry.setFollowState(followInt);
                                    if (followInt != 2) {
                                        entry.setUserId(u.getUserId());
                                    }
                                }
                                break;
                            } catch (Exception e) {

                            }
                        }

                    }
                }
            }
            // Sorting and binding happen once, after every server user has been applied; any
            // exception from the loop skips the binding and is only printed.
            sortAndBind();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void fetchFriendStatus(String token, String ids) {

            // The token and ids come from the code 5 message; the callback turns the reply into
            // handler messages 2 or 3.
            SinaWeiboBindRequest request = new SinaWeiboBindRequest(token, ids,
                    new ResultCallback() {

                        @Override
                        public void onSuccess(Object t) {
                            handleResult((UserListParser) t);
                        }

                        public void handleResult(UserListParser parser) {
                            // An error code of 1 means success here; the parsed users go to the
                            // handler as message 2, and any other code or a network failure sends
                            // code 3.
                            if (parser.getErrorCode() == 1) {
                                ArrayList<User> users = parser.getUsers();
                                Message message = handler.obtainMessage(2, users);
                                handler.sendMessage(message);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        }

                        @Override
                        public void onFail(NetworkException exception) {
                            handler.sendEmptyMessage(3);
                        }
                    });
            // The request is started here and its result arrives later through the callback.
            request.execute();

    }

    private void shareInvite(String name) {
        // When the installed Weibo app cannot take a share, only a toast is shown.
        if (shareApi.isWeiboAppSupportAPI()) {
            String newShareContent = XApplication.getContext().getString(R.string.send_sms_message);
            // The share text is the send_sms_message string filled with a download link and the
            // current user's nickname.
            newShareContent = String.format(newShareContent, "http://app.example/download/download_app/5?m=", AccountPrefs.getNickName(this));
            // Adds an @ mention of the friend's name, padded with spaces, to the end of the share
            // text.
            String content = " @" + name + " ";
            ForwardInfo info = new ForwardInfo();
            info.setDescription(newShareContent + content);
            WeiboShareHelper shareHelper = new WeiboShareHelper();
            shareHelper.shareToWeibo(this, info, null, shareApi);

        } else {
            ToastUtil.showToast(R.string.weibo_uninstalled);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled; its "index" extra is a friends index and
        // -1 means the extra is absent.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    int index = data.getIntExtra("index", -1);
                    if (index != -1) {
                        // Marking the entry pending changes its invite button to the invited look
                        // and stops further invite clicks for it.
                        ContactEntry entry = friends.get(index);
                        entry.setPending(true);
                        adapter.setFriends(friends);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, WeiboFriendsListActivity.class);
            // The tag is the index into friends set by getView: the row's offset (position - 1 or
            // position - 2) for the follow button and position - 2 for the invite button. It must
            // match how rows map onto the list.
            int position = (Integer) v.getTag();
            ContactEntry entry = friends.get(position);
            // The follow state chooses the action: 1 and 3 ask to unfollow, 0 follows, and any
            // other state (2 for invites) shares an invite unless one is already pending.
            int state = entry.getFollowState();
            String userId = entry.getUserId();
            if (state == 1 || state == 3) {
                handleFollowClick(userId, 0, position);
            } else if (state == 0) {
                handleFollowClick(userId, 1, position);
            } else {
                if (!entry.isPending()) {
                    shareInvite(entry.getName());
                }
            }
        }
    };

    private void handleFollowClick(String userId, int action, int position) {
        // Action 0 only opens a confirmation dialog; the unfollow request is sent from the
        // dialog's OK button. Action 1 follows at once.
        switch (action) {
            case 0:
                showUnfollowDialog(userId, position);
                break;
            case 1:
                followUser(userId, position);
                break;
            default:
                break;
        }
    }

    private void followUser(String userId, final int position) {
        // The loading flag makes the row show the spinning status icon instead of the button until
        // the callback clears it. The position must still point at the same entry when the
        // callback runs.
        friends.get(position).setLoading(true);
        adapter.notifyDataSetChanged();
        UserFollowManager followReq = new UserFollowManager(userId, mContext);
        followReq.followUser(new ResultCallback() {

            @Override
            public void onSuccess(Object t) {
                handleResult((User) t);
            }

            public void handleResult(User user) {
                if (user != null) {
                    ContactEntry entry = friends.get(position);
                    // Defaults to 1 so the row shows as followed when the returned relation fails
                    // to parse; in that case the local database update after the parse is skipped
                    // too.
                    int relation_int = 1;
                    try {
                        relation_int = Integer.parseInt(user.getRelation());
                        UserDao.updateRelation(XApplication.getContext(), user.getUserId(),
                                user.getRelation());
                    } catch (Exception e) {
                    }
                    // A null user leaves the state unchanged, but the loading flag is still
                    // cleared below.
                    entry.setFollowState(relation_int);
                }
                friends.get(position).setLoading(false);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFail(NetworkException exception) {
                // On failure only the spinner is removed, so the row returns to its earlier
                // button.
                friends.get(position).setLoading(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void unfollowUser(String userId, final int position) {
        friends.get(position).setLoading(true);
        adapter.notifyDataSetChanged();
        UserFollowManager unfollowRequest = new UserFollowManager(userId, mContext);
        unfollowRequest.unfollowUser(new ResultCallback() {

            @Override
            public void onSuccess(Object t) {
                // The server result is an Integer, where 1 means the unfollow succeeded.
                handleResult((Integer) t);
            }

            public void handleResult(Integer result) {
                int ret = result.intValue();
                // On success the entry becomes state 0 and the local database relation is set to
                // "0"; any other result leaves the state unchanged.
                if (ret == 1) {
                    ContactEntry entry = friends.get(position);
                    entry.setFollowState(0);
                    UserDao.updateRelation(XApplication.getContext(), entry.getUserId(), "0");
                }
                friends.get(position).setLoading(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException exception) {
                friends.get(position).setLoading(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showUnfollowDialog(String userId, int position) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // An earlier dialog under the same tag is detached before the new one is shown under that
        // tag.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            ft.detach(prev);
        }

        ft.addToBackStack(null);

        // One listener serves both dialog buttons; it acts only on the OK button's id, so the
        // cancel button sends no request.
        UnfollowClickListener listener = new UnfollowClickListener(userId, position);

        MyDialogFragment newFragment = MyDialogFragment.newInstance(R.string.sure_cancel_follow_msg,
                R.string.sure_ok, R.string.cancel, listener, listener);

        newFragment.show(ft, "dialog");
    }

    private class FriendsAdapter extends BaseAdapter {
        /**
         * Holds the activity's own friends list, so entries removed or changed in the activity
         * show here on refresh.
         */
        private List<ContactEntry> friendList;
        /**
         * The number of rows under the first title. It is computed only in the constructor and
         * setFriends does not recompute it.
         */
        private int headerCount;

        public FriendsAdapter(List<ContactEntry> list) {
            this.friendList = list;
            // Relies on friends already being sorted, because only the leading run of entries is
            // counted.
            headerCount = countFollowed();
        }

        public void setFriends(List<ContactEntry> friends) {
            this.friendList = friends;
            notifyDataSetChanged();
        }

        /**
         * 计算列表开头连续可关注的好友数
         */
        private int countFollowed() {
            // Counts entries from the front while isFollowable returns true and stops at the first
            // that does not; for example true, true, false, true gives 2.
            int count = 0;
            for (ContactEntry entry : friendList) {
                if (entry.isFollowable()) {
                    count++;
                    continue;
                } else {
                    break;
                }
            }
            return count;
        }

        @Override
        public int getViewTypeCount() {
            // Four types: 0 first title, 1 header friend row, 2 second title, 3 remaining friend
            // row.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            if (friendList == null || friendList.size() == 0) {
                return -1;
            }
            // With headerCount 3 and five friends: position 0 is type 0, positions 1 to 3 are type
            // 1 (entries 0 to 2), position 4 is type 2, and positions 5 and 6 are type 3 (entries
            // 3 and 4).
            if (position == 0) {
                return 0;
            } else if (position <= headerCount) {
                return 1;
            } else if (position == headerCount + 1) {
                return 2;
            }
            return 3;
        }

        @Override
        public int getCount() {
            // Two extra rows hold the two titles, so five friends give seven rows.
            return friendList == null ? 0 : friendList.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            return friendList == null ? null : friendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Types 0 and 2 share the title layout, and types 1 and 3 share the friend row layout;
            // the switch falls through to join them.
            int type = getItemViewType(position);
            ViewHolder holder = null;

            switch (type) {
                case 0:

                case 2: {
                    // A new view and holder are inflated unless the recycled view's id matches the
                    // layout id; otherwise the holder stored in its tag is reused.
                    if ((convertView == null)
                            || (convertView.getId() != R.layout.weibo_friend_list_title)) {
                        convertView = LayoutInflater.from(WeiboFriendsListActivity.this).inflate(
                                R.layout.weibo_friend_list_title, null);
                        holder = new ViewHolder();
                        holder.titleText = (TextView) convertView.findViewById(R.id.title_name);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    if (type == 0) {
                        holder.titleText.setText(R.string.joined_neoshare);
                    } else if (type == 2) {
                        holder.titleText.setText(R.string.invite_to_join_neoshare);
                    }
                    break;
                }

                case 1:

                case 3: {
                    if ((convertView == null)
                            || (convertView.getId() != R.layout.favorites_list_item)) {
                        holder = new ViewHolder();
                        convertView = LayoutInflater.from(WeiboFriendsListActivity.this).inflate(
                                R.layout.favorites_list_item, null);
                        holder.avatar = (CircleView) convertView.findViewById(R.id.favorites_photo);
                        holder.nameText = (TextView) convertView.findViewById(R.id.favorites_name);
                        holder.addStatus = (ImageView) convertView
                                .findViewById(R.id.favorites_add_status);
                        holder.addButton = (ImageView) convertView.findViewById(R.id.favorites_add);
                        holder.signText = (TextView) convertView.findViewById(R.id.favorites_sign);
                        holder.inviteButton = (TextView) convertView.findViewById(R.id.invite_tv);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // Type 3 rows skip both title rows, so they map to position - 2; type 1 rows
                    // skip only the first title, so they map to position - 1.
                    ContactEntry entry = null;
                    if (type == 3) {
                        holder.addButton.setVisibility(View.GONE);
                        entry = friendList.get(position - 2);
                    } else if (type == 1) {
                        holder.inviteButton.setVisibility(View.GONE);
                        entry = friendList.get(position - 1);
                    }
                    // The signature line is hidden on every friend row.
                    holder.signText.setVisibility(View.GONE);

                    // 绑定名字
                    holder.nameText.setText(entry.getName());

                    // 绑定头像
                    holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    String avatarUrl = entry.getAvatarUrl();
                    ImageLoader.INSTANCE.displayImage(WeiboFriendsListActivity.this, holder.avatar, avatarUrl,
                            ImageOptions.avatarOptions(), null);

                    // 显示关注状态
                    if (entry.isLoading()) {
                        // The button is made invisible rather than gone, so the row keeps its
                        // width while the status icon spins.
                        holder.addButton.setVisibility(View.INVISIBLE);
                        holder.addStatus.setVisibility(View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(WeiboFriendsListActivity.this,
                                R.anim.comment_sending);
                        holder.addStatus.startAnimation(anim);
                    } else {
                        // The animation is cleared before hiding the status icon, so a recycled
                        // row does not keep spinning.
                        holder.addStatus.clearAnimation();
                        holder.addStatus.setVisibility(View.GONE);
                        holder.addButton.setVisibility(View.VISIBLE);
                        // The tag is set to the friends index that itemClickListener reads back,
                        // with the row's own offset.
                        holder.addButton.setTag(type == 3 ? position - 2 : position - 1);
                        holder.addButton.setOnClickListener(itemClickListener);
                        // States 1, 3 and 0 pick the followed, mutual and follow images. State 2
                        // shows the invite button instead, whose tag is position - 2.
                        int followState = entry.getFollowState();
                        if (followState == 1) {// 已关注
                            holder.addButton.setImageResource(R.drawable.has_followed);
                        } else if (followState == 3) {
                            holder.addButton.setImageResource(R.drawable.btn_follow_mutual);
                        } else if (followState == 0) {// 没关注
                            holder.addButton.setImageResource(R.drawable.un_followed);
                        } else if (followState == 2) {
                            holder.inviteButton.setVisibility(View.VISIBLE);
                            holder.inviteButton.setTag(position - 2);
                            holder.inviteButton.setOnClickListener(itemClickListener);
                            // Pending invites use the finished style, white text and the invited
                            // label; other invites use the invite style and black text.
                            if (entry.isPending()) {
                                holder.inviteButton.setBackgroundResource(R.drawable.btn_border_finish);
                                holder.inviteButton.setText(R.string.has_invited);
                                holder.inviteButton.setTextColor(XApplication.getXResource().getColor(R.color.white));

                            } else {
                                holder.inviteButton.setBackgroundResource(R.drawable.btn_shape_bg_invite);
                                holder.inviteButton.setText(R.string.circle_invite);
                                holder.inviteButton.setTextColor(XApplication.getXResource().getColor(R.color.black));
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return convertView;
        }
    }

    @SuppressWarnings("unused")
    private class ViewHolder {
        /**
         * Title rows fill only titleText; friend rows fill the rest.
         */
        TextView titleText;

        CircleView avatar;

        TextView nameText;

        ImageView addStatus;

        ImageView addButton;

        TextView signText;

        TextView inviteButton;
    }

    @Instrumented
    private class UnfollowClickListener implements View.OnClickListener {
        /**
         * Captured when the dialog is opened and passed unchanged to unfollowUser when OK is
         * pressed.
         */
        private String userId;
        private int position;

        public UnfollowClickListener(String userId, int position) {
            this.userId = userId;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, WeiboFriendsListActivity.class);
            // Only the dialog's OK button id starts the unfollow; clicks with any other id do
            // nothing here.
            switch (v.getId()) {
                case R.id.dialog_button_ok: {
                    unfollowUser(userId, position);
                    break;
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The Welvilio trace calls wrap the lifecycle callbacks so that the agent can time each
        // phase of this activity.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        // The pause trace is recorded before super.onPause runs.
        com.welvilio.agent.android.harvest.ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The resume trace opens before super.onResume and closes after it, so the framework's own
        // resume work is inside the timed span.
        com.welvilio.agent.android.harvest.ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        com.welvilio.agent.android.harvest.ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        // Uses the simple class name, unlike the other trace calls here, which use the full name.
        com.welvilio.agent.android.harvest.ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        com.welvilio.agent.android.harvest.ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        // The stop trace is recorded after super.onStop has run.
        super.onStop();
        com.welvilio.agent.android.harvest.ActivityInfo.stopActivity();
    }
}
