/*
 * Loads the signed-in user's Weibo friends through the Weibo SDK and parses each into a FriendItem
 * with a pinyin initial. It then sends all their Weibo ids, joined by commas, to
 * CircleService.importFriends. The server's reply is merged into the same friends list:
 * already-followed matches are dropped, the rest get a relation status and user id, and the list
 * is sorted and handed to a new FriendsAdapter. Results reach the UI through the Handler's
 * numbered messages. Row buttons carry a list index in their tag, which itemClickListener uses to
 * follow, confirm an unfollow, or open ForwardEditActivity to send an invite.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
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
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.ForwardEditActivity;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.weibo.WeiboAuth;
import cn.dradaria.neoshare.net.request.user.FollowRequest;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.service.parser.UserListParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboFriendsListActivity extends AbstractActivity {
    ListView friendsListView;
    private LoadingView loadingView;
    private View contentView;
    /**
     * The one list shared by parsing, merging, the adapter and the click handlers. The integer
     * tags set in getView and the positions captured by follow and unfollow callbacks index into
     * its current order, so it must not be reordered or shortened while those are live.
     */
    List<FriendItem> friends = new ArrayList<FriendItem>();
    PinyinIndexer pinyinIndexer;
    private FriendComparator friendComparator;
    /**
     * Stays null until the first message 2 reaches updateFriendsList; handleFollowAction,
     * unfollowFriend and onActivityResult dereference it, and they only run once rows are on
     * screen.
     */
    FriendsAdapter friendsAdapter;
    private CircleService neoshareService;
    private ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();
    private WeiboAuth weiboAuth;
    private Oauth2AccessToken accessToken;
    /**
     * Handles the reply to importFriends. Only the "import_weibo" tag is acted on: a service error
     * or a parser error code other than 1 posts message 3, and error code 1 posts the parsed user
     * list as message 2.
     */
    private ServiceCallback importListener = new ServiceCallback() {

        @Override
        public void onError(ServiceError e, String tag) {
            AppLog.debug("dbg", "onError:" + e.getStateCode() + ";" + e.getMessage());
            if ("import_weibo".equals(tag)) {
                handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void onSuccess(String data, String tag) {
            AppLog.debug("dbg", "---------->WeiboFriend onComplete:" + data);
            if ("import_weibo".equals(tag)) {
                JsonBaseParser response = new UserListParser();
                response.onRawResponse(data);
                if (response.getErrorCode() == 1) {
                    List<User> list = (List<User>) response.getParsedResult();
                    // The list travels as Message.obj; it may be null, and case 2 passes that on
                    // unchanged.
                    Message msg = handler.obtainMessage(2, list);
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        }

    };
    // 1 and 3: loading failed, 2: server relations received, 4: no friends,
    // 5: query relations for the collected weibo ids
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                loadingView.showLoadError();
                break;
            case 2:
                // The content is shown and the spinner stopped before merging. With a null list,
                // updateFriendsList returns without setting any adapter.
                contentView.setVisibility(View.VISIBLE);
                loadingView.stopLoading();
                if (msg.obj == null) {
                    updateFriendsList(WeiboFriendsListActivity.this, null);
                } else {
                    updateFriendsList(WeiboFriendsListActivity.this, (List<User>) msg.obj);
                }
                break;
            case 3:
                loadingView.showLoadError();
                break;
            case 4:
                loadingView.showEmpty(R.string.xinlang_friend_empty);
                break;
            case 5:
                // Sends the comma-joined id string built by importFriendIds; the reply comes back
                // through importListener under the same tag.
                neoshareService.importFriends(LoginHelper.getUserId(WeiboFriendsListActivity.this),
                        (String) msg.obj, "import_weibo", importListener);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_friends_list);
        setTitleText(R.string.import_xinlang);
        showBackView();
        friendsListView = (ListView) findViewById(R.id.weibolist_id);
        loadingView = (LoadingView) findViewById(R.id.weibo_loading);
        contentView = findViewById(R.id.contacts_content_view);
        neoshareService = CircleService.INSTANCE;
        // The token comes from stored login values, and WeiboAuth uses it for the friends request
        // below.
        accessToken = new Oauth2AccessToken(LoginHelper.getAccessToken(this),
                LoginHelper.getExpiresTime(this));
        weiboAuth = new WeiboAuth(accessToken);

        // Must be set before fetchFriends, because parseFriend calls getPinyin on this indexer for
        // every user.
        pinyinIndexer = PinyinIndexer.getInstance();
        friendComparator = new FriendComparator();
        loadingView.startLoading();
        String uid = LoginHelper.getWeiboUid(this);

        // A reply without a "users" key, or malformed JSON, posts message 1. A JSONException
        // partway through the loop leaves the users already parsed in friends.
        weiboAuth.fetchFriends(uid, new RequestListener() {

            @Override
            public void onWeiboException(WeiboException exception) {
                AppLog.debug("dbg", "onWeiboException:" + exception.getMessage());
                handler.sendEmptyMessage(1);

            }

            @Override
            public void onComplete(String response) {
                AppLog.debug("dbg", "-->getWeiboFriends" + response);
                JSONObject jsonRoot;
                try {
                    jsonRoot = new JSONObject(response);
                    if (jsonRoot.has("users")) {
                        JSONArray usersObj = jsonRoot.getJSONArray("users");
                        for (int i = 0; i < usersObj.length(); i++) {
                            JSONObject object = usersObj.getJSONObject(i);
                            FriendItem info = parseFriend(WeiboFriendsListActivity.this, object);
                            friends.add(info);
                        }
                        // Runs only after every user has been parsed; with an empty "users" array
                        // it posts message 4.
                        importFriendIds(WeiboFriendsListActivity.this);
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
     * The row layout is: position 0 a title, positions 1 to joinedCount the joined friends,
     * joinedCount+1 a second title, and the invite rows after that, so getCount is size + 2. With
     * 5 friends and 2 joined: row 0 is a title, rows 1–2 are friends[0–1], row 3 is a title, and
     * rows 4–6 are friends[2–4].
     */
    final class FriendsAdapter extends BaseAdapter {
        private List<FriendItem> friends;
        private int joinedCount;

        public FriendsAdapter(List<FriendItem> data) {
            this.friends = data;
            // Computed once here; updateData swaps the list but keeps this count.
            joinedCount = countJoined();
        }

        public void updateData(List<FriendItem> data) {
            this.friends = data;
            this.notifyDataSetChanged();
        }

        /**
         * Counts only the leading run of joined items and stops at the first one that is not, so
         * the joined friends must already be at the front. [joined, joined, not, joined] gives 2.
         */
        private int countJoined() {
            int count = 0;
            for (FriendItem item : friends) {
                if (item.isJoined()) {
                    count++;
                } else {
                    return count;
                }
            }
            return count;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        // 0: joined title, 1: joined friend, 2: invite title, 3: friend to invite
        @Override
        public int getItemViewType(int position) {
            // The -1 case is unreachable through the list, because getCount returns 0 for the same
            // condition.
            if (friends == null || friends.size() == 0) {
                return -1;
            }
            if (position == 0) {
                return 0;
            } else if (position <= joinedCount) {
                return 1;
            } else if (position == joinedCount + 1) {
                return 2;
            } else {
                return 3;
            }
        }

        public int getCount() {
            if (friends == null || friends.size() == 0) {
                return 0;
            }
            return friends.size() + 2;
        }

        public Object getItem(int position) {
            return friends == null ? null : friends.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
            case 0:
            case 2: {

                ViewHolder holder;
                // A recycled view is reused only when its id equals the layout resource id;
                // otherwise a fresh view is inflated and given a new ViewHolder.
                if (view == null || view.getId() != R.layout.weibo_friend_list_title) {
                    view = LayoutInflater.from(WeiboFriendsListActivity.this).inflate(
                            R.layout.weibo_friend_list_title, null);

                    holder = new ViewHolder();
                    holder.titleView = (TextView) view.findViewById(R.id.title_name);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                if (type == 0) {
                    holder.titleView.setText(R.string.joined_neoshare);
                } else if (type == 2) {
                    holder.titleView.setText(R.string.invite_to_join_neoshare);
                }
                break;
            }
            case 1:
            case 3: {
                ViewHolder holder;
                FriendItem friend = null;
                if (view == null || view.getId() != R.layout.favorites_list_item) {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(WeiboFriendsListActivity.this).inflate(
                            R.layout.favorites_list_item, null);
                    holder.avatarView = (CircleView) view.findViewById(R.id.favorites_photo);
                    holder.nameView = (TextView) view.findViewById(R.id.favorites_name);
                    holder.addStatusIcon = (ImageView) view.findViewById(R.id.favorites_add_status);
                    holder.addButton = (ImageView) view.findViewById(R.id.favorites_add);
                    holder.signView = (TextView) view.findViewById(R.id.favorites_sign);
                    holder.inviteView = (TextView) view.findViewById(R.id.invite_tv);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // Invite rows sit after two titles, so they map to position - 2; joined rows sit
                // after one title and map to position - 1. Each branch hides the control the other
                // type uses.
                if (type == 3) {
                    holder.addButton.setVisibility(View.GONE);
                    friend = friends.get(position - 2);
                } else if (type == 1) {
                    holder.inviteView.setVisibility(View.GONE);
                    friend = friends.get(position - 1);
                }

                holder.signView.setVisibility(View.GONE);
                holder.nameView.setText(friend.getName());
                holder.avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String url = friend.getAvatarUrl();
                imageLoader.displayImage(url, holder.avatarView, CommonUtils.getDisplayOptions(),
                        null);

                // While a request is in flight, the add button gives way to an animated status
                // icon. The else branch clears that animation so a recycled view does not keep
                // spinning.
                if (friend.isAdding()) {
                    holder.addButton.setVisibility(View.INVISIBLE);
                    holder.addStatusIcon.setVisibility(View.VISIBLE);
                    holder.addStatusIcon.startAnimation(AnimationUtils.loadAnimation(
                            WeiboFriendsListActivity.this, R.anim.comment_sending));
                } else {
                    holder.addStatusIcon.clearAnimation();
                    holder.addStatusIcon.setVisibility(View.GONE);
                    holder.addButton.setVisibility(View.VISIBLE);
                    // This tag uses the same offset as the row: position - 2 for invite rows and
                    // position - 1 for joined rows.
                    holder.addButton.setTag(type == 3 ? position - 2 : position - 1);
                    holder.addButton.setOnClickListener(itemClickListener);
                    // Status chooses the button image: 1 has_followed, 3 mutual_followed, 0
                    // un_followed. Status 2 shows the invite text instead, styled as already
                    // invited when pending is set.
                    int status = friend.getStatus();
                    if (status == 1) {
                        holder.addButton.setImageResource(R.drawable.has_followed);
                    } else if (status == 3) {
                        holder.addButton.setImageResource(R.drawable.mutual_followed);
                    } else if (status == 0) {
                        holder.addButton.setImageResource(R.drawable.un_followed);
                    } else if (status == 2) {
                        holder.inviteView.setVisibility(View.VISIBLE);
                        // Uses the invite-row offset, so itemClickListener reaches the same friend
                        // as the row.
                        holder.inviteView.setTag(position - 2);
                        holder.inviteView.setOnClickListener(itemClickListener);
                        if (friend.pending) {
                            holder.inviteView.setBackgroundResource(R.drawable.btn_border_finish);
                            holder.inviteView.setText(R.string.has_invited);
                            holder.inviteView.setTextColor(XApplication.getXResource().getColor(
                                    R.color.white));
                        } else {
                            holder.inviteView.setBackgroundResource(R.drawable.btn_shape_bg_invite);
                            holder.inviteView.setText(R.string.circle_invite);
                            holder.inviteView.setTextColor(XApplication.getXResource().getColor(
                                    R.color.black));
                        }
                    }
                }
                break;
            }
            default:
                break;
            }
            return view;
        }
    }

    /**
     * Joins every friend's Weibo id with commas; ids "11", "22", "33" become "11,22,33" and go out
     * as message 5. An empty list or an empty joined string posts message 4, which shows the empty
     * view.
     */
    private static void importFriendIds(WeiboFriendsListActivity activity) {
        if (activity.friends != null && activity.friends.size() > 0) {
            StringBuffer s = new StringBuffer();
            int count = activity.friends.size();
            for (int i = 0; i < count; i++) {
                s.append(activity.friends.get(i).getWeiboId());
                if (i < count - 1) {
                    s.append(",");
                }
            }
            if (!TextUtils.isEmpty(s.toString())) {
                activity.handler.obtainMessage(5,
                        s.toString()).sendToTarget();
            } else {
                activity.handler.sendEmptyMessage(4);
            }
        } else {
            activity.handler.sendEmptyMessage(4);
        }

    }

    /**
     * Copies id, screen_name and profile_image_url when present, and sets status 2 until the
     * server relation is merged. The initial is the first pinyin letter in upper case if it is
     * A–Z, otherwise "#": "zhang" gives "Z", and a name whose pinyin starts with a digit gives
     * "#". An empty pinyin leaves the initial unset.
     */
    private static FriendItem parseFriend(WeiboFriendsListActivity activity, JSONObject obj)
            throws JSONException {
        FriendItem info = new FriendItem();
        if (obj.has("id")) {
            info.setWeiboId(obj.getString("id"));
        }

        if (obj.has("screen_name")) {
            info.setName(obj.getString("screen_name"));
        }
        if (obj.has("profile_image_url")) {
            info.setAvatarUrl(obj.getString("profile_image_url"));
        }
        info.setStatus(2);
        String hanzi = info.getName();
        String pinYin = activity.pinyinIndexer.getPinyin(hanzi);
        if (pinYin != null && pinYin.length() > 0) {
            String start = pinYin.substring(0, 1).toUpperCase();
            if (start.matches("[A-Z]")) {
                info.setInitial(start.toUpperCase());
            } else {
                info.setInitial("#");
            }

        }
        return info;
    }

    private final class ViewHolder {
        TextView titleView;
        CircleView avatarView;
        TextView nameView;
        ImageView addStatusIcon;
        ImageView addButton;
        TextView signView;
        TextView inviteView;
    }

    /**
     * Here status is an action code, not a relation: 0 asks for confirmation before unfollowing,
     * and 1 follows at once. Any fragment tagged "dialog" is detached first, and the transaction
     * is added to the back stack before the new dialog is shown.
     */
    private static void handleFollowAction(WeiboFriendsListActivity activity, String userId,
            int status, int position) {
        switch (status) {
        case 0:
            FragmentTransaction ft1 = activity.getFragmentManager().beginTransaction();
            Fragment prev1 = activity.getFragmentManager().findFragmentByTag("dialog");
            if (prev1 != null) {
                ft1.detach(prev1);
            }
            ft1.addToBackStack(null);

            UnfollowDialogListener listener = activity.new UnfollowDialogListener(userId, position);
            MyDialogFragment newFragment = MyDialogFragment
                    .newInstance(R.string.sure_cancel_follow_msg, R.string.sure_ok,
                            R.string.cancel, listener, listener);
            newFragment.show(ft1, "dialog");

            break;
        case 1:

            // Pending is set before the request and cleared in both callbacks, so a row never
            // stays in the pending state after the request ends.
            activity.friends.get(position).setPending(true);
            activity.friendsAdapter.notifyDataSetChanged();
            new FollowRequest(userId, activity.mContext).follow(new ResultCallback() {

                @Override
                public void onSuccess(Object result) {
                    User user = (User) result;
                    if (user != null) {
                        FriendItem friend = activity.friends.get(position);
                        // Defaults to 1 if the returned relation does not parse. The UserDao
                        // update then never runs, because it follows parseInt inside the same try.
                        // A relation of "3" sets status 3.
                        int relation = 1;
                        try {
                            relation = Integer.parseInt(user.getRelation());
                            UserDao.updateRelation(XApplication.getContext(), user.getUserId(),
                                    user.getRelation());
                        } catch (Exception e) {
                        }
                        friend.setStatus(relation);
                    }
                    activity.friends.get(position).setPending(false);
                    activity.friendsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(NetworkException error) {
                    activity.friends.get(position).setPending(false);
                    activity.friendsAdapter.notifyDataSetChanged();
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * Installed as both the confirm and cancel listener of the dialog; only the view with id
     * dialog_button_ok starts the unfollow.
     */
    private final class UnfollowDialogListener implements View.OnClickListener {
        private String userId;
        private int position;

        public UnfollowDialogListener(String userId, int position) {
            this.userId = userId;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.dialog_button_ok:
                unfollowFriend(WeiboFriendsListActivity.this, userId, position);
                break;

            default:
                break;
            }

        }

    }

    /**
     * The view tag holds an index into friends. Status 1 or 3 opens the unfollow confirmation,
     * status 0 follows directly, and anything else opens ForwardEditActivity with request code 1
     * and that index, unless an invite is already pending.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            FriendItem friend = friends.get(position);
            int status = friend.getStatus();
            String userId = friend.getUserId();
            if (status == 1 || status == 3) {
                handleFollowAction(WeiboFriendsListActivity.this, userId, 0, position);
            } else if (status == 0) {
                handleFollowAction(WeiboFriendsListActivity.this, userId, 1, position);
            } else if (!friend.pending) {
                Intent intent = new Intent(WeiboFriendsListActivity.this, ForwardEditActivity.class);
                intent.putExtra("forward", "import_weibo_friend");
                intent.putExtra("screen_name", friend.getName());
                intent.putExtra("index", position);
                startActivityForResult(intent, 1);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. The index is read back from the returned intent, and -1 means
        // it was absent.
        if (resultCode == -1 && requestCode == 1) {
            int index = data.getIntExtra("index", -1);
            if (index != -1) {
                friends.get(index).pending = true;
                // Passes the same list so the adapter redraws the row in its invited style;
                // joinedCount is unchanged.
                friendsAdapter.updateData(friends);
            }
        }
    }

    /**
     * Mirrors the follow path. A result of 1 sets status 0 in memory and stores relation "0"
     * through UserDao; any other result leaves the status as it was, though pending is still
     * cleared.
     */
    private static void unfollowFriend(WeiboFriendsListActivity activity, String userId,
            final int position) {
        activity.friends.get(position).setPending(true);
        activity.friendsAdapter.notifyDataSetChanged();

        new FollowRequest(userId, activity.mContext).unfollow(new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                int re = (Integer) result;
                if (re == 1) {
                    FriendItem friend = activity.friends.get(position);
                    friend.setStatus(0);
                    UserDao.updateRelation(XApplication.getContext(), friend.getUserId(), "0");
                }
                activity.friends.get(position).setPending(false);
                activity.friendsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException error) {
                activity.friends.get(position).setPending(false);
                activity.friendsAdapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * For each server user with a non-empty banner, scans friends from the end for the one whose
     * Weibo id equals that banner. A relation of 1 or 3 removes the friend; any other relation
     * becomes the friend's status, and the user id is stored unless the relation is 2. Scanning
     * backwards keeps the remaining indices valid after a removal, and break stops at the first
     * match. For example, banner "22" with relation "0" sets friend 22 to status 0 and gives it
     * the server user id.
     */
    private static void updateFriendsList(WeiboFriendsListActivity activity, List<User> users) {
        if (users != null) {
            if (users != null) {
                try {
                    int count = users.size();
                    for (int i = 0; i < count; i++) {
                        User user = users.get(i);
                        if (!TextUtils.isEmpty(user.getBanner())) {
                            for (int j = activity.friends.size() - 1; j >= 0; j--) {
                                FriendItem friend = activity.friends.get(j);
                                if (user.getBanner().equals(friend.getWeiboId())) {
                                    try {

                                        // A relation that does not parse skips break, so the scan
                                        // goes on to earlier items with the same Weibo id.
                                        int status = Integer.parseInt(user.getRelation());
                                        if (status == 1
                                                || status == 3) {
                                            activity.friends.remove(j);
                                        } else {
                                            friend.setStatus(status);
                                            if (status != 2) {
                                                friend.setUserId(user.getUserId());
                                            }
                                        }
                                        break;
                                    } catch (Exception e) {
                                        // unparsable relation: keep searching
                                    }
                                }
                            }
                        }
                    }
                    // Sorting must come before the adapter is built, because the constructor's
                    // countJoined reads the joined prefix of the sorted list.
                    Collections.sort(activity.friends, activity.friendComparator);

                    // A new adapter is created on every merge instead of reusing one through
                    // updateData, which also recomputes joinedCount.
                    activity.friendsAdapter = activity.new FriendsAdapter(activity.friends);
                    activity.friendsListView.setAdapter(activity.friendsAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
