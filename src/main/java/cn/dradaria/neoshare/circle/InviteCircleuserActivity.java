/*
 * Shows the users who can be invited into one circle, filtered by the search box and loaded in
 * pages of 20 through pull-to-refresh, and sends an invite when a row's button is tapped.
 * loadUsers sends list requests tagged "refresh" or "loadmore", requestCallback parses each reply
 * and posts a message, and handler updates users, the list mode and the loading view. An invite
 * moves its UserItem from state 1 to 2, appends it to inviteItems and tags the request with that
 * index. That index lets the reply find the same item and set it to state 3, or back to 1 on
 * failure. The adapter renders users and, from each item's state, shows the invite button, a
 * spinner, the invited label or the joined icon.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.data.UserStore;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.InviteResponse;
import cn.dradaria.neoshare.service.response.UserListResponse;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请用户加入圈子界面
 */
public class InviteCircleuserActivity extends AbstractActivity implements CustomSearchView.SearchListener {
    /**
     * Message codes posted by requestCallback to handler; REFRESH_FAIL is also sent when a
     * load-more request fails.
     */
    private static final int REFRESH_SUCC = 20000;
    private static final int REFRESH_FAIL = 20001;
    private static final int LOADMORE_SUCC = 20002;
    private static final int INVITE_SUCC = 20003;
    private static final int INVITE_FAIL = 20004;

    private CustomSearchView searchView;
    private LoadingView loadingView;
    private PullToRefreshListView listView;
    private UserListAdapter adapter;

    /**
     * From the "circle_id" extra; sent with every list and invite request and used as the key when
     * recording invited users.
     */
    private String circleId;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    // 邀请状态：1 可邀请，2 邀请中，3 已邀请，4 已加入
    private List<UserItem> users = new ArrayList<UserItem>();
    // Users with an invite sent; the invite tag carries an index into this list.
    private List<UserItem> inviteItems = new ArrayList<UserItem>();

    /**
     * Records each successful invite against the circle.
     */
    private UserStore userStore;

    /**
     * Pulling down reloads the first page, and pulling up requests the next one.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onPullDownToRefresh() {
            loadUsers("refresh");
        }

        @Override
        public void onPullUpToRefresh() {
            loadUsers("loadmore");
        }
    };

    private ServiceCallback requestCallback = new ServiceCallback() {
        @Override
        public void onSuccess(String response, String tag) {
            // Replies that arrive while the activity is finishing are dropped, so no message
            // reaches its views.
            if (isFinishing()) {
                return;
            }

            // The invite tag is "invite_circleuser,<position>". The index is parsed back from it
            // and points into inviteItems, which keeps the invited user even if a refresh clears
            // users in between.
            if (tag.contains("invite_circleuser")) {
                // For example, "invite_circleuser,3" splits into two parts and yields pos 3.
                int pos = Integer.parseInt(tag.split(",")[1]);
                JsonBaseParser resp = new InviteResponse();
                resp.onRawResponse(response);
                Message msg;
                // Error code 1 means the invite went through. The position is sent in both arg1
                // and arg2, and the handler reads arg1.
                if (resp.getErrorCode() == 1) {
                    msg = handler.obtainMessage(INVITE_SUCC, pos, pos);
                } else {
                    msg = handler.obtainMessage(INVITE_FAIL, pos, pos);
                    // Only server message "900006" with a Long result builds a specific failure
                    // text. Any other failure leaves msg.obj null, and the handler then shows the
                    // generic network error.
                    if ("900006".equals(resp.getMessage()) && resp.getParsedResult() != null
                            && resp.getParsedResult() instanceof Long) {
                        // times[0] fills the day phrase and times[1] the hour phrase, each added
                        // only when above zero. For {0, 5}, only the hour phrase is added; for {0,
                        // 0}, part stays empty.
                        int[] times = TimeFormatter.toDaysAndHours((Long) resp.getParsedResult());
                        String part = "";
                        if (times[0] > 0) {
                            part += getResources().getString(R.string.join_circle_forbidden_day,
                                    times[0]);
                        }
                        if (times[1] > 0) {
                            part += getResources().getString(R.string.join_circle_forbidden_hour,
                                    times[1]);
                        }
                        // The nickname is read from inviteItems rather than users, so it is still
                        // found after a refresh has replaced the list.
                        msg.obj = inviteItems.get(pos).getUser().getNickname()
                                + getResources()
                                .getString(R.string.invite_circle_forbidden,
                                        part);
                    }
                }
                msg.sendToTarget();
            } else if ("refresh".equals(tag) || "loadmore".equals(tag)) {
                // The tag picks the success code, and this branch only sees the two tags checked
                // above.
                int what = -1;
                if (tag.equals("refresh")) {
                    what = REFRESH_SUCC;
                } else if (tag.equals("loadmore")) {
                    what = LOADMORE_SUCC;
                }

                // A result code other than 1 reports REFRESH_FAIL for both a refresh and a
                // load-more.
                UserListResponse resp = new UserListResponse(circleId);
                resp.parse(response);
                if (resp.getResultCode() == 1) {
                    handler.obtainMessage(what, resp.getData()).sendToTarget();
                } else {
                    handler.sendEmptyMessage(REFRESH_FAIL);
                }
            }
        }

        @Override
        public void onError(ServiceError error, String tag) {
            if (isFinishing()) {
                return;
            }

            // A failed invite sends INVITE_FAIL with no text, so the handler resets the row and
            // shows the generic network error.
            if (tag.contains("invite_circleuser")) {
                int pos = Integer.parseInt(tag.split(",")[1]);
                handler.obtainMessage(INVITE_FAIL, pos, pos).sendToTarget();
            } else if ("refresh".equals(tag)) {
                handler.sendEmptyMessage(REFRESH_FAIL);
            } else if ("loadmore".equals(tag)) {
                handler.sendEmptyMessage(REFRESH_FAIL);
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A refresh replaces every row with the new page, and the list mode follows the
                // page size of 20. With no rows, pulling is disabled and the empty text depends on
                // whether a search is active. With 7 rows, only pull-down stays on and the end is
                // marked; with 20 rows, both directions are enabled because more may follow.
                case REFRESH_SUCC:
                    @SuppressWarnings("unchecked")
                    List<UserItem> bindList = (List<UserItem>) msg.obj;
                    listView.onRefreshComplete();
                    loadingView.hide();
                    users.clear();

                    AppLog.debug("dev", "bindListData=" + bindList.size());
                    users.addAll(bindList);
                    adapter.notifyDataSetChanged();
                    if (users.size() <= 0) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        if (!TextUtils.isEmpty(searchView.getSearchText())) {
                            loadingView.showEmpty(R.string.search_empty);
                        } else {
                            loadingView.showEmpty(R.string.invite_list_empty);
                        }
                    } else if (bindList.size() < 20) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.showNoMoreData();
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    break;

                // The page is appended to the existing rows, and the same size rules decide
                // whether pull-up stays on. users is empty here only if it was empty before and
                // the page had no rows.
                case LOADMORE_SUCC:
                    @SuppressWarnings("unchecked")
                    List<UserItem> bindList2 = (List<UserItem>) msg.obj;
                    listView.onRefreshComplete();
                    loadingView.hide();
                    AppLog.debug("dev", "bindListData=" + bindList2.size());
                    users.addAll(bindList2);
                    adapter.notifyDataSetChanged();
                    if (users.size() <= 0) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        if (!TextUtils.isEmpty(searchView.getSearchText())) {
                            loadingView.showEmpty(R.string.search_empty);
                        } else {
                            loadingView.showEmpty(R.string.invite_list_empty);
                        }
                    } else if (bindList2.size() < 20) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.showNoMoreData();
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    break;

                // The full-screen error view appears only when no rows are shown; otherwise a
                // toast leaves the current rows visible.
                case REFRESH_FAIL:
                    listView.onRefreshComplete();
                    if (null == users || users.size() == 0) {
                        loadingView.showError();
                    } else {
                        ToastUtil.show(R.string.detail_network_error);
                    }
                    break;
                // Until a refresh replaces users, this is the same object shown in the list.
                // Setting state 3 and notifying the adapter therefore shows the invited label on
                // that row.
                case INVITE_SUCC:
                    int pos2 = msg.arg1;
                    UserItem inviteUser = inviteItems.get(pos2);
                    inviteUser.setState(3);
                    userStore.addInvitedUser(circleId, inviteUser.getUser().getUserId());
                    ToastUtil.show(R.string.invite_succ);
                    adapter.notifyDataSetChanged();
                    break;

                // Returning the item to state 1 shows the invite button again for a retry.
                // msg.obj, when set, holds the "900006" text built in requestCallback.
                case INVITE_FAIL:
                    int pos = msg.arg1;
                    inviteItems.get(pos).setState(1);
                    if (msg.obj != null) {
                        ToastUtil.showText((String) msg.obj);
                    } else {
                        ToastUtil.show(R.string.network_error);
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.showBackView();
        super.setTitleText(R.string.circle_user_invite);
        setContentView(R.layout.circle_user_list);
        inflater = LayoutInflater.from(this);
        imageLoader = ImageLoaderHolder.getImageLoader();
        userStore = new UserStore(getApplicationContext());

        searchView = (CustomSearchView) findViewById(R.id.search);
        searchView.setSearchListener(this);
        loadingView = (LoadingView) findViewById(R.id.loading);
        listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_scrollview);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        // The id comes from getItemId, which returns the user's id as a number. It is passed back
        // as a string to open that user's profile.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", String.valueOf(id));
                intent.setClass(InviteCircleuserActivity.this, ProfileInfoFragmentActivity.class);
                startActivity(intent);
            }
        });

        // circleId and the adapter are assigned before setRefreshing, so both are in place for any
        // load it starts.
        circleId = getIntent().getStringExtra("circle_id");
        adapter = new UserListAdapter();
        listView.setAdapter(adapter);
        listView.setRefreshing();
    }

    private void loadUsers(String op) {
        // The loading view covers the list only when there are no rows, so a refresh over existing
        // rows keeps them visible.
        if (null == users || users.size() == 0) {
            loadingView.showLoading();
        }

        String keyword = searchView.getSearchText().trim();
        int offset = 0;
        if (op.equals("refresh")) {
            // A refresh asks for offset -1. A load-more instead derives the page index from the
            // rows already held and the page size of 20.
            CircleService.INSTANCE.getInviteUserList(circleId, -1, keyword, requestCallback, "refresh");
        } else if (op.equals("loadmore")) {
            offset = CommonUtils.getPageIndex(adapter.getCount(), 20);
            CircleService.INSTANCE.getInviteUserList(circleId, offset, keyword, requestCallback, "loadmore");
        }
    }

    @Override
    public void onSearchTextChanged(String keyword) {
        // Old rows are cleared and pull-up is turned off until the first page for the new keyword
        // arrives.
        users.clear();
        adapter.notifyDataSetChanged();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        loadUsers("refresh");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so none reach the views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private final class UserListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return users != null ? users.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null != users ? users.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            UserItem item = users.get(position);
            // The user id must be a decimal string within int range, otherwise Integer.parseInt
            // throws.
            return Integer.parseInt(item.getUser().getUserId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a view is inflated and its children cached in a ViewHolder tag
            // only when no old view is offered.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.inviteuser_listitem, null);
                holder = new ViewHolder();
                holder.avatarView = (CircleView) convertView.findViewById(R.id.avator);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
                holder.signView = (TextView) convertView.findViewById(R.id.sign);
                holder.inviteButton = (TextView) convertView.findViewById(R.id.invite);
                holder.invitingIcon = (ImageView) convertView.findViewById(R.id.inviting);
                holder.joinedIcon = (ImageView) convertView.findViewById(R.id.joined);
                holder.invitedLabel = (TextView) convertView.findViewById(R.id.invited);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserItem item = users.get(position);
            CircleView avatarView = holder.avatarView;
            avatarView.setUserType(item.getUser().getUserType());
            imageLoader.displayImage(item.getUser().getAvatarUrl(), avatarView, CommonUtils.getAvatarOptions(), null);

            // 高亮昵称中的搜索关键字
            TextView nicknameView = holder.nicknameView;
            String nickname = item.getUser().getNickname();
            String keyword = searchView.getSearchText().trim();
            if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(nickname)) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(item.getUser().getNickname());
                // The first case-insensitive match of the trimmed keyword is coloured red. For
                // nickname "AliceBob" and keyword "bob", the index is 5 and the span runs from 5
                // to 8.
                int keywordIndex = nickname.toLowerCase().indexOf(keyword.toString().toLowerCase());
                if (keywordIndex != -1) {
                    ssb.setSpan(new ForegroundColorSpan(Color.RED), keywordIndex,
                            keyword.length() + keywordIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nicknameView.setText(ssb);
                } else {
                    nicknameView.setText(nickname);
                }
            } else {
                nicknameView.setText(nickname);
            }

            TextView signView = holder.signView;
            // The signature is shown when present, otherwise the introduction, with the same
            // keyword highlighting.
            String sign = !TextUtils.isEmpty(item.getUser().getSignature()) ? item.getUser().getSignature()
                    : item.getUser().getIntroduction();
            String keyword2 = searchView.getSearchText().trim();
            if (!TextUtils.isEmpty(keyword2) && !TextUtils.isEmpty(sign)) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(sign);
                int keywordIndex = sign.toLowerCase().indexOf(keyword2.toString().toLowerCase());
                if (keywordIndex != -1) {
                    ssb.setSpan(new ForegroundColorSpan(Color.RED), keywordIndex,
                            keyword2.length() + keywordIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    signView.setText(ssb);
                } else {
                    signView.setText(sign);
                }
            } else {
                signView.setText(sign);
            }

            UserItem item2 = users.get(position);
            // State 2 shows only the spinning icon. Other states stop its animation first, because
            // a recycled row may still be animating from an item that was being invited.
            if (item2.getState() == 2) {
                holder.invitedLabel.setVisibility(View.INVISIBLE);
                holder.inviteButton.setVisibility(View.INVISIBLE);
                holder.joinedIcon.setVisibility(View.INVISIBLE);
                holder.invitingIcon.setVisibility(View.VISIBLE);
                holder.invitingIcon.startAnimation(AnimationUtils.loadAnimation(
                        InviteCircleuserActivity.this, R.anim.comment_sending));
            } else {
                holder.invitingIcon.clearAnimation();
                holder.invitingIcon.setVisibility(View.INVISIBLE);
                if (item2.getState() == 1) {
                    holder.inviteButton.setVisibility(View.VISIBLE);
                    holder.joinedIcon.setVisibility(View.INVISIBLE);
                    holder.invitedLabel.setVisibility(View.INVISIBLE);
                } else if (item2.getState() == 3) {
                    holder.inviteButton.setVisibility(View.INVISIBLE);
                    holder.joinedIcon.setVisibility(View.INVISIBLE);
                    holder.invitedLabel.setVisibility(View.VISIBLE);
                } else if (item2.getState() == 4) {
                    holder.inviteButton.setVisibility(View.INVISIBLE);
                    holder.joinedIcon.setVisibility(View.VISIBLE);
                    holder.invitedLabel.setVisibility(View.INVISIBLE);
                }
            }

            // A new listener is bound on every call, so a tap always refers to the position this
            // view now shows.
            holder.inviteButton.setOnClickListener(new InviteClickListener(position));
            return convertView;
        }

        private final class ViewHolder {
            public CircleView avatarView;
            public TextView nicknameView;
            public TextView signView;
            public TextView inviteButton;
            public ImageView invitingIcon;
            public ImageView joinedIcon;
            public TextView invitedLabel;
        }

        private final class InviteClickListener implements View.OnClickListener {
            private int position = -1;

            private InviteClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                UserItem circleUser = users.get(position);
                // Only state 1 sends an invite, so taps while a request is pending or after it
                // succeeded do nothing.
                if (circleUser.getState() == 1) {
                    circleUser.setState(2);
                    adapter.notifyDataSetChanged();
                    // Items are appended and never removed, so inviteItems.size() - 1 stays a
                    // valid index for the reply; the first invite is tagged "invite_circleuser,0".
                    inviteItems.add(circleUser);
                    CircleService.INSTANCE.inviteCircleUser(circleId, circleUser.getUser().getUserId(),
                            "invite_circleuser," + (inviteItems.size() - 1), requestCallback);
                }
            }
        }
    }
}
