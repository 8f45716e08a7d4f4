/*
 * Shows a searchable, pull-to-refresh list of users who can be invited into the circle named by
 * the "circle_id" extra, and sends invitations one row at a time. Pull gestures and every change
 * of the search text go through loadComments, whose network callbacks post numbered messages to
 * the handler, which then calls bindListData to replace or extend the shared users list and to set
 * which pull gestures are allowed. Tapping a row's invite button calls inviteUser, which marks the
 * member as in progress, sends the request and reports back through the handler to
 * handleInviteResult. Each row's look is derived from the member's role value, so any code that
 * changes a role must call notifyDataSetChanged afterwards.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleMemberInfo;
import cn.dradaria.neoshare.network.circle.CircleMemberListRequest;
import cn.dradaria.neoshare.network.circle.CircleUserInfoRequest;
import cn.dradaria.neoshare.network.core.ExtraCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.repository.SettingsRepository;
import cn.dradaria.neoshare.service.parser.CircleListParser3;
import cn.dradaria.neoshare.service.parser.RemainTimeParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class InviteCircleuserActivity extends AbstractActivity implements
        CustomSearchView.OnSearchTextChangedListener {
    private CustomSearchView searchView;
    private LoadingView loadingView;
    private PullToRefreshListView listView;

    /**
     * Shared by the adapter, the handler and the invite code, and never reassigned in this class,
     * so every part of the activity sees the same list object.
     */
    private List<CircleMemberInfo> users = new ArrayList<CircleMemberInfo>();
    private InviteUserAdapter adapter;
    private LayoutInflater inflater;
    /**
     * Read from the launching intent in initViews and sent with every list and invite request;
     * after a successful invite it is also the key under which the invited user's id is saved.
     */
    private String circleId;
    private SettingsRepository repository;

    /**
     * A pull from the top reloads the first page and replaces the rows, while a pull from the
     * bottom fetches the next page and appends it.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadComments("refreshComments");
        }

        @Override
        public void onLoadMore() {
            loadComments("loadmore");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        super.showBackView();
        super.setTitleText(R.string.circle_user_invite);
        // The layout must be set before initViews looks up views by id, and the inflater must
        // exist before the adapter inflates its first row.
        setContentView(R.layout.circle_user_list);
        inflater = LayoutInflater.from(this);
        repository = new SettingsRepository(getApplicationContext());
        initViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        searchView = (CustomSearchView)findViewById(R.id.search);
        searchView.setOnSearchListener(this);
        loadingView = (LoadingView)findViewById(R.id.loading);

        listView = (PullToRefreshListView)findViewById(R.id.pull_to_refresh_scrollview);
        // Only pull-down is allowed at first; bindListData turns on pull-up only after a full page
        // of 20 arrives.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // The id passed here comes from getItemId, which parses the member's user id, so
                 // the profile screen receives that user id as a string, with identity type 0.
                 CrashTrail.getInstance().onItemClickEnter(view, position, InviteCircleuserActivity.class);
                 Intent intent = new Intent();
                 intent.putExtra("profile_identity_type", 0);
                 intent.putExtra("profile_identity_value", String.valueOf(id));
                 intent.setClass(InviteCircleuserActivity.this, ProfileInfoFragmentActivity.class);
                 startActivity(intent);
            }
        });

        // The circle id is read before startRefresh so that any request the refresh sets off
        // already carries it.
        circleId = getIntent().getStringExtra("circle_id");
        adapter = new InviteUserAdapter();
        listView.setAdapter(adapter);

        listView.startRefresh();
    }

    /**
     * The refresh type picks which request to send; both use a page size of 20 and the trimmed
     * search text. Results are posted to the handler rather than applied here, so views are only
     * changed from the thread that created the handler.
     */
    private void loadComments(String refresh_type) {
        // The full-screen spinner is shown only when there are no rows yet, so reloading a filled
        // list keeps its rows in view.
        if (users == null || users.size() == 0) {
            loadingView.showLoading();
        }
        String keyword = searchView.getSearchContent().trim();
        if (refresh_type.equals("refreshComments")) {
            // The first-page request passes -1 instead of a computed page; an error code of 1
            // posts message 20000 with the parsed list, and any other code or a network failure
            // posts 20001.
            new CircleMemberListRequest(circleId, 20, -1,
                    keyword, new ResultCallback<CircleListParser3>() {
                @Override
                public void onSuccess(CircleListParser3 result) {
                    handleSearchResult(result);
                }

                public void handleSearchResult(CircleListParser3 result) {
                    if (result.getErrorCode() == 1) {
                        handler.obtainMessage(20000,
                                result.getParsedResult()).sendToTarget();
                    } else {
                        handler.sendEmptyMessage(20001);
                    }
                }

                @Override
                public void onFail(NetworkException exception) {
                    handler.sendEmptyMessage(20001);
                }
            }).execute();
        } else if (refresh_type.equals("loadmore")) {
            // The page number is derived from the current row count and the page size of 20, and
            // the result is posted as 20002 so bindListData appends it instead of replacing the
            // list.
            int page = CommonUtils.calcPageCount(adapter.getCount(), 20);
            new CircleMemberListRequest(circleId, 20, page,
                    keyword, new ResultCallback<CircleListParser3>() {
                @Override
                public void onSuccess(CircleListParser3 result) {
                    handleSearchResult(result);
                }

                public void handleSearchResult(CircleListParser3 result) {
                    if (result.getErrorCode() == 1) {
                        handler.obtainMessage(20002,
                                result.getParsedResult()).sendToTarget();
                    } else {
                        handler.sendEmptyMessage(20001);
                    }
                }

                @Override
                public void onFail(NetworkException exception) {
                    handler.sendEmptyMessage(20001);
                }
            }).execute();
        }
    }

    /**
     * Created as a field, so it is bound to the thread that constructs the activity; the casts of
     * msg.obj rely on the parsed result being a list of CircleMemberInfo.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 20000:// 刷新列表复位
                    bindListData((List<CircleMemberInfo>) msg.obj, "refreshComments");
                    break;
                case 20001:// 加载失败
                    // The refresh indicator is stopped on every failure; with no rows the whole
                    // failed view is shown, otherwise only a toast appears and the existing rows
                    // stay.
                    listView.postRefreshComplete();
                    if (users == null || users.size() == 0) {
                        loadingView.showFailed();
                    } else {
                        ToastUtil.showToast(R.string.detail_network_error);
                    }
                    break;
                case 20002:// 加载更多
                    bindListData((List<CircleMemberInfo>) msg.obj, "loadmore");
                    break;
                case 20003:// 邀请成功
                    handleInviteResult(true, msg);
                    break;
                case 20004:// 邀请失败
                    handleInviteResult(false, msg);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Rows are cleared at once so old matches do not stay visible, which also makes loadComments
     * show the spinner; the mode is reset because an earlier empty result may have disabled
     * pulling.
     */
    @Override
    public void onSearchTextChanged(String content) {
        users.clear();
        adapter.notifyDataSetChanged();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        loadComments("refreshComments");
    }

    /**
     * msg.obj is the member object taken from the list when the invite started, so changing its
     * role updates that row once the adapter is notified. Success sets role 3 and saves the circle
     * id with the user id; failure sets role 1 again so the invite button returns.
     */
    private void handleInviteResult(boolean success, Message msg) {
        CircleMemberInfo member = (CircleMemberInfo) msg.obj;
        if (success) {
            member.setRole(3);
            repository.saveSetting(circleId, member.getUser().getUserId());
            ToastUtil.showToast(R.string.invite_succ);
        } else {
            member.setRole(1);
            // The "forbidden" text is only put in the message by the error branch of inviteUser;
            // without it a generic network error toast is shown.
            String forbiddenText = msg.getData().getString("forbidden");
            if(forbiddenText != null){
                ToastUtil.showToast(forbiddenText);
            }else{
                ToastUtil.showToast(R.string.network_error);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops the refresh indicator and hides the spinner first; a first-page result replaces the
     * rows, while a load-more result is added after them.
     */
    private void bindListData(List<CircleMemberInfo> list, String refreshType) {
        listView.postRefreshComplete();
        loadingView.hideLoading();

        if (refreshType.equals("refreshComments")) {
            users.clear();
        }
        LogUtil2.logInfoTag("hkw", "bindListData=" + list.size());
        users.addAll(list);
        adapter.notifyDataSetChanged();
        // An empty list disables pulling and shows an empty message, chosen by whether the search
        // box holds any text (untrimmed here).
        if (users.size() <= 0) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            if (!TextUtils.isEmpty(searchView.getSearchContent())) {
                loadingView.showFailedTextRes(R.string.search_empty);
            } else {
                loadingView.showFailedTextRes(R.string.invite_list_empty);
            }
        } else if (list.size() < 20) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.postNoMoreData();
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped so late network results do not update views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only a member with role 1 is invited; while the role is 2 further taps on the same row do
     * nothing, which stops duplicate requests.
     */
    private void inviteUser(int position) {
        final CircleMemberInfo member = users.get(position);
        if (member.getRole() == 1) {
            member.setRole(2);
            adapter.notifyDataSetChanged();
            ExtraCallback<RemainTimeParser, Integer> extraCallback = new ExtraCallback<RemainTimeParser, Integer>() {
                @Override
                public void onSuccess(RemainTimeParser result) {
                    handleRemainTimeResult(result);
                }

                public void handleRemainTimeResult(RemainTimeParser result) {
                    // Results that arrive while the activity is finishing are ignored; the row
                    // position comes back through getExtra, set just before the request is run.
                    if (!isFinishing()) {
                        int position = getExtra();
                        Log.e("rjones", "NetworkListenterWithTag " + position);
                        if (result.getErrorCode() == 1) {
                            // The invited member travels in obj, which is what handleInviteResult
                            // reads; arg1 and arg2 hold the row position and are not read.
                            Message msg = handler.obtainMessage(20003, position, position, member);
                            msg.sendToTarget();
                        } else {
                            Message msg = handler.obtainMessage(20004, position, position, member);
                            String errCode = result.getMessage();
                            // 被禁止加入圈子时附带剩余时间
                            if ("900006".equals(errCode)
                                    && result.getRemainTime() != null && result.getRemainTime() instanceof Long) {
                                long remainTime = result.getRemainTime();
                                int[] time = DateUtils2.splitMillis(remainTime);
                                String timeStr = "";
                                // Only non-zero parts are added: if the first element of the split
                                // is 2 and the second 0, just the day string is used; if both are
                                // 0, the time text stays empty.
                                if (time[0] > 0) {
                                    timeStr = timeStr + getResources().getString(R.string.join_circle_forbidden_day,
                                            time[0]);
                                }
                                if (time[1] > 0) {
                                    timeStr = timeStr + getResources().getString(R.string.join_circle_forbidden_hour,
                                            time[1]);
                                }
                                // The nickname comes from the member captured when the request
                                // started, so later changes to the list do not affect it.
                                msg.getData().putString("forbidden", member.getUser().getNickname() + getResources().getString(R.string.invite_circle_forbidden,
                                        timeStr));
                            }
                            msg.sendToTarget();
                        }
                    }
                }

                @Override
                public void onFail(NetworkException exception) {
                    // A network failure posts 20004 with no forbidden text, so handleInviteResult
                    // falls back to the generic network error toast.
                    if (!isFinishing()) {
                        int position = getExtra();
                        Message msg = handler.obtainMessage(20004, position, position, member);
                        msg.sendToTarget();
                    }
                }
            };
            // The position is stored on the callback before the request runs so both onSuccess and
            // onFail can read it.
            extraCallback.setExtra(position);
            new CircleUserInfoRequest(circleId, member.getUser().getUserId(), extraCallback).execute();
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    private final class InviteUserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The adapter reads the activity's users list directly, so any change to that list
            // must be followed by notifyDataSetChanged.
            return users != null ? users.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return users == null ? null : users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The user id must be decimal text within int range, otherwise parseInt throws a
            // NumberFormatException.
            return Integer.parseInt(users.get(position).getUser().getUserId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InviteUserViewHolder holder = null;
            if (convertView == null) {
                // New rows are inflated with no parent, and their child views are cached in a
                // holder kept as the view's tag so recycled rows skip the lookups.
                convertView = inflater.inflate(R.layout.inviteuser_listitem, null);
                holder = new InviteUserViewHolder();
                holder.avatar = (CircleView)convertView.findViewById(R.id.avator);
                holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
                holder.sign = (TextView)convertView.findViewById(R.id.sign);
                holder.inviteButton = (TextView)convertView.findViewById(R.id.invite);
                holder.invitingIcon = (ImageView)convertView.findViewById(R.id.inviting);
                holder.joinedIcon = (ImageView)convertView.findViewById(R.id.joined);
                holder.invitedText = (TextView)convertView.findViewById(R.id.invited);
                convertView.setTag(holder);
            } else {
                holder = (InviteUserViewHolder) convertView.getTag();
            }
            // Every call rebinds all fields, because a recycled view still shows the previous
            // row's data.
            bindItem(position, holder);
            return convertView;
        }

        private void bindItem(int position, InviteUserViewHolder holder) {
            CircleMemberInfo member = users.get(position);
            bindAvatar(holder.avatar, member);
            bindNickname(holder.nickname, member);
            bindSign(holder.sign, member);
            updateStatus(holder, position);
        }

        private void bindAvatar(CircleView avatar, CircleMemberInfo member) {
            avatar.setLevel(member.getUser().getLevel());
            ImageLoader.INSTANCE.displayImage(InviteCircleuserActivity.this,avatar,
                            member.getUser().getAvatarUrl(), ImageOptions.avatarOptions(), null);
        }

        /**
         * Highlights the search text in red, ignoring case: for nickname "Alice" and search "LI",
         * "alice".indexOf("li") is 1, so characters 1 to 3 ("li") are colored; no match shows the
         * plain nickname.
         */
        private void bindNickname(TextView textview, CircleMemberInfo member) {
            SpannableStringBuilder stylednickname = null;
            String nickname = member.getUser().getNickname();
            String search = searchView.getSearchContent().trim();
            if (!TextUtils.isEmpty(search) && !TextUtils.isEmpty(nickname)) {
                stylednickname = new SpannableStringBuilder(member.getUser().getNickname());
                int index = nickname.toLowerCase().indexOf(search.toString().toLowerCase());

                if (index == -1) {
                    textview.setText(nickname);
                } else {
                    int end = index + search.length();
                    stylednickname.setSpan(
                            new ForegroundColorSpan(Color.RED), index,
                            end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textview.setText(stylednickname);
                }
            } else {
                textview.setText(nickname);
            }
        }

        /**
         * Applies the same case-insensitive red highlighting as bindNickname, this time to the
         * member's sign text.
         */
        private void bindSign(TextView textview, CircleMemberInfo member) {
            String sign;
            if (!TextUtils.isEmpty(member.getUser().getSign())) {
                sign = member.getUser().getSign();
            } else {
                sign = member.getUser().getSign();
            }

            String search = searchView.getSearchContent().trim();
            if (!TextUtils.isEmpty(search) && !TextUtils.isEmpty(sign)) {
                SpannableStringBuilder stylederal = new SpannableStringBuilder(
                        sign);
                int index = sign.toLowerCase().indexOf(
                        search.toString().toLowerCase());

                if (index == -1) {
                    textview.setText(sign);
                } else {
                    int end = index + search.length();
                    stylederal.setSpan(new ForegroundColorSpan(Color.RED), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textview.setText(stylederal);
                }
            } else {
                textview.setText(sign);
            }
        }

        // 状态：1 未邀请，2 邀请中，3 已邀请，4 已加入
        private void updateStatus(InviteUserViewHolder holder, int position) {
            CircleMemberInfo member = users.get(position);
            if (member.getRole() == 2) {
                holder.invitedText.setVisibility(View.INVISIBLE);
                holder.inviteButton.setVisibility(View.INVISIBLE);
                holder.joinedIcon.setVisibility(View.INVISIBLE);
                holder.invitingIcon.setVisibility(View.VISIBLE);
                holder.invitingIcon.startAnimation(AnimationUtils.loadAnimation(InviteCircleuserActivity.this, R.anim.comment_sending));
            } else {
                holder.invitingIcon.clearAnimation();
                holder.invitingIcon.setVisibility(View.INVISIBLE);

                if (member.getRole() == 1) {
                    holder.inviteButton.setVisibility(View.VISIBLE);
                    holder.joinedIcon.setVisibility(View.INVISIBLE);
                    holder.invitedText.setVisibility(View.INVISIBLE);
                } else if (member.getRole() == 3) {
                    holder.inviteButton.setVisibility(View.INVISIBLE);
                    holder.joinedIcon.setVisibility(View.INVISIBLE);
                    holder.invitedText.setVisibility(View.VISIBLE);
                } else if (member.getRole() == 4) {
                    holder.inviteButton.setVisibility(View.INVISIBLE);
                    holder.joinedIcon.setVisibility(View.VISIBLE);
                    holder.invitedText.setVisibility(View.INVISIBLE);
                }
            }
            // A new listener is attached on every bind so a recycled button always invites the row
            // it currently shows.
            holder.inviteButton.setOnClickListener(new InviteClickListener(position));
        }
    }

    @Instrumented
    private class InviteClickListener implements View.OnClickListener {
        /**
         * The row index captured when the row was bound; onClick passes it to inviteUser.
         */
        private int position = -1;

        private InviteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
			CrashTrail.getInstance().onClickEventEnter(v, InviteCircleuserActivity.class);
            inviteUser(position);
        }
    }

    private final class InviteUserViewHolder {
        public CircleView avatar;
        public TextView nickname;
        public TextView sign;
        public TextView inviteButton;
        public ImageView invitingIcon;
        public ImageView joinedIcon;
        public TextView invitedText;
    }

}
