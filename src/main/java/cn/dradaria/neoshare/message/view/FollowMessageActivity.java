/*
 * Lists follow messages, one row per message, each showing a user's avatar, name, the follow_you
 * text, a time, and a follow button when that user's relation is "0". If no account is signed in,
 * onCreate opens the login screen; otherwise it wires a presenter that fetches pages. The
 * presenter's callbacks edit the shared newsList, which FollowMessageAdapter renders.
 * Pull-to-refresh and load-more set newsMode before calling loadNews, and handleNews reads that
 * mode to decide whether to replace the list and which pull directions stay enabled. Tapping a row
 * opens the user's profile, a long press offers deletion, and the follow button sends its request
 * directly from the adapter.
 */
package cn.dradaria.neoshare.message.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.message.presenter.FollowContract;
import cn.dradaria.neoshare.message.presenter.FollowPresenterImpl;
import cn.dradaria.neoshare.message.widget.MessagePopWindow;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.LinkSpanHelper;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.utils.UrlSpan;
import cn.dradaria.neoshare.utils.UrlSpanInfo;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.GridItemView;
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
public class FollowMessageActivity extends AbstractActivity implements
        AdapterView.OnItemLongClickListener, FollowContract.FollowView {
    /**
     * The single list that the adapter, click listeners and presenter callbacks all read and
     * change; row positions index into it directly.
     */
    private List<MessageHolder> newsList = new ArrayList<MessageHolder>();
    private LoadingView loadingView;
    private PullToRefreshListView newsListView;
    private FollowMessageAdapter adapter;

    /**
     * Set by reloadNews or loadMoreNews before each request, and read later by handleNews and
     * showError once the result arrives.
     */
    private GetNewsMode newsMode = GetNewsMode.reload;

    private FollowContract.FollowPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Trace start and end surround every path through onCreate, including the login redirect
        // that finishes early.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        if(!this.isFinishing()){
            // With no signed-in account, the presenter is never created, which is why onDestroy
            // checks it for null.
            if(AccountPrefs.isAppUidDefault(this)) {
                Intent intent = new Intent(this, NubiaLoginActivity.class);
                startActivity(intent);
                finish();
            }else {
                setContentView(R.layout.comment_msg_layout);
                // the presenter registers itself through setPresenter
                new FollowPresenterImpl(this, this);
                presenter.onReset();

                initViews();

                // The same from_notification extra also changes back navigation in onBackClick and
                // onBackPressed.
                if (getIntent().getBooleanExtra("from_notification",
                        false)) {
                    UmengEventTracker.MessageNotificationEvents.clickFollowAlert();
                    EventTracker.MessageEvents.trackBrowseFollowMessage(XApplication.getContext(),"notification");
                } else {
                    EventTracker.MessageEvents.trackBrowseFollowMessage(XApplication.getContext(),"message");
                }
            }
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            reloadNews();
        }

        @Override
        public void onLoadMore() {
            loadMoreNews();
        }
    };
    private AdapterView.OnItemClickListener itemClickListener= new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            CrashTrail.getInstance().onItemClickEnter(arg1, position, FollowMessageActivity.class);
            // The list view's header rows occupy the first positions, so they are subtracted. With
            // one header, a tap at position 1 opens newsList[0]; a tap on the header gives -1 and
            // is ignored.
            int pos = position - newsListView.getHeaderViewsCount();
            if (pos < 0 || newsList == null || newsList.size() == 0
                    || pos > newsList.size() - 1) {
                return;
            }
            Intent intent = new Intent();
            User user = newsList.get(pos).getUser();
            // Identity type 0 marks the value as a user id for the profile screen.
            intent.putExtra("profile_identity_type", 0);
            intent.putExtra("profile_identity_value", user.getUserId());
            intent.setClass(FollowMessageActivity.this, ProfileInfoFragmentActivity.class);
            startActivity(intent);
        }
    };

    private void initViews() {
        showBackView();
        setTitleText(getString(R.string.feed));
        loadingView = (LoadingView) findViewById(R.id.progressView);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
        newsListView = (PullToRefreshListView) findViewById(R.id.news_view);
        newsListView.setOnRefreshListener(refreshListener);
        // Pulling stays disabled until the first handleNews call picks a mode from the result.
        newsListView.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter = new FollowMessageAdapter();
        newsListView.setAdapter(adapter);
        newsListView.setOnItemClickListener(itemClickListener);
        newsListView.setOnItemLongClickListener(this);
        // On a fresh activity the list is always empty here, so the first page is always requested
        // in reload mode.
        if (newsList.size() < 1) {
            newsMode = GetNewsMode.reload;
            loadNews();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Here the index is position minus one rather than the header count, so position 0 is
        // rejected and position n maps to newsList[n - 1].
        if (newsList == null || position < 1 || position > newsList.size()) {
            return false;
        }
        // The message's content string serves as its id. The same value is the paging cursor in
        // loadNews and the latest-read marker in handleNews.
        final String newsId = newsList.get(position - 1).getContent();
        MessagePopWindow dp = new MessagePopWindow(getContext(), position - 1,
                new MessagePopWindow.OnDeleteListener() {
                    @Override
                    public void onDelete(int index) {
                        // The list is not changed here; a row only disappears when removeItem is
                        // called with its index.
                        presenter.deleteMessage(index,newsId);
                    }
                });
        dp.show(1, view);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The presenter is null when onCreate redirected to login.
        if (presenter != null) {
            presenter.onUpdate();
        }
        super.onDestroy();
    }

    @Override
    public void showFollows(MessageListData<MessageHolder> messageListData) {
        handleNews(messageListData);
    }

    @Override
    public void showError(String ErrorCode) {
        // Error handling: a full-screen network error is shown only when nothing is listed yet;
        // otherwise a toast appears and the current rows stay.
        loadingView.setVisibility(View.GONE);

        if (newsList.isEmpty()) {
            loadingView.showNetworkError();
        } else {
            ToastUtil.showToast(R.string.network_not_connected);
        }
        newsListView.postRefreshComplete();

        // For error code "10004", a broadcast is sent through CommonUtils, tagged with
        // "getFavorMessageList".
        if ("10004".equals(ErrorCode)) {
            CommonUtils.sendTokenErrorBroadcast(
                    XApplication.getContext(), "getFavorMessageList");
        }
        if (newsMode == GetNewsMode.loadmore) {
            newsListView.stopLoadMore();
        }
    }

    @Override
    public void removeItem(int index) {
        // The index comes from the presenter and is bounds-checked, so a stale index is ignored
        // instead of throwing.
        if (newsList != null && index >= 0 && index < newsList.size()) {
            newsList.remove(index);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showErrorCode(int index) {

    }

    @Override
    public void updateFollowState(String userId, boolean isSucceed) {
        if (newsList != null) {
            for (MessageHolder messageHolder : newsList) {
                // Every holder whose user matches is updated, so duplicate rows for one user
                // change together.
                if (messageHolder.getUser().getUserId().equals(userId)) {
                    String relation = messageHolder.getUser().getRelation();
                    // Relations not covered by the two branches pass through unchanged; for
                    // example, "3" stays "3" on success.
                    if (isSucceed) {
                        // not followed -> followed
                        if ("0".equals(relation)) {
                            relation = "1";
                        }
                    } else if ("1".equals(relation) || "3".equals(relation)) {
                        // followed or mutually followed -> not followed
                        relation = "0";
                    }
                    messageHolder.getUser().setRelation(relation);
                    adapter.notifyDataSetChanged();

                }
            }

        }
    }

    @Override
    public boolean isAttached() {
        // Lets the presenter ask whether the activity can still take UI updates, by returning the
        // activity's isCommittable result.
        return isCommittable();
    }

    @Override
    public void setPresenter(FollowContract.FollowPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Reload always sends cursor 0. Load-more sends the last row's content parsed as an int. For
     * example, if the last row's content is "4521", the cursor is 4521; content that is not
     * numeric throws NumberFormatException.
     */
    private void loadNews() {
        int cursor = 0;
        if (newsMode != GetNewsMode.reload && newsList != null
                && newsList.size() > 0) {
            cursor = Integer.parseInt(newsList.get(newsList.size() - 1).getContent());
        }
        presenter.loadPage(cursor);
    }

    private void reloadNews() {
        newsMode = GetNewsMode.reload;
        loadNews();
    }

    private void loadMoreNews() {
        newsMode = GetNewsMode.loadmore;
        loadNews();
    }

    private void handleNews(MessageListData<MessageHolder> newsListResult) {
        if (newsListResult != null) {
            // An empty reload result leaves the old rows in place instead of clearing them.
            if (newsMode == GetNewsMode.reload && newsListResult.size() > 0) {
                newsList.clear();
            }

            if (newsListResult.size() > 0) {
                for (MessageHolder msg : newsListResult.getItems()) {
                    // Rows with an empty user id are dropped, and contains (using MessageHolder
                    // equality) keeps overlapping pages from adding a row twice.
                    if(!TextUtils.isEmpty(msg.getUser().getUserId()) && !newsList.contains(msg)) {
                        newsList.add(msg);
                    }
                }
            }

            // Load-more is turned off only when the page holds fewer than 18 items and the server
            // reports no next page. For example, 12 items with hasNextPage false gives
            // PULL_FROM_START; 12 items with hasNextPage true keeps BOTH.
            if (newsListResult.size() < 18 && !newsListResult.isHasNextPage()) {
                newsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                newsListView.postNoMoreData();
            } else {
                newsListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
        } else if (newsList.size() < 18) {
            newsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            if (newsMode == GetNewsMode.loadmore) {
                newsListView.stopLoadMore();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new FollowMessageAdapter();
            newsListView.setAdapter(adapter);
        }
        newsListView.postRefreshComplete();
        // An empty list after any result replaces the list area with the no_news message, which
        // cannot be tapped.
        if (newsList.size() == 0) {
            loadingView.showFailedNotClickable(R.string.no_news);
        } else {
            loadingView.stopLoading();
        }
        // tell main page i have read all the msg
        if (newsList != null  && newsList.size() > 0) {
            // The newest row is newsList[0], so its content is stored as the latest fans message
            // id.
            MessageManager.INSTANCE.setLastestMessageId("key_lastest_fans_message_id",
                    newsList.get(0).getContent());
        }
    }

    @Override
    protected void onBackClick() {
        // When the screen was opened from a notification, back opens the tab activity and
        // finishes, instead of returning to whatever was underneath.
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Intent intent = new Intent(FollowMessageActivity.this,
                    FragmentTabsActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackClick();
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Intent intent = new Intent(FollowMessageActivity.this,
                    FragmentTabsActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    class FollowMessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Backed directly by newsList, so every change to that list must be followed by
            // notifyDataSetChanged.
            return newsList == null ? 0 : newsList.size();
        }

        @Override
        public Object getItem(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they do not follow a row after an insertion or removal.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vholder;
            // Inflated rows keep their ViewHolder in the view tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.favnew_news_list_item, null);
                vholder = new ViewHolder();
                vholder.photo = (ImageView) convertView
                        .findViewById(R.id.news_photo);
                vholder.content = (TextView) convertView
                        .findViewById(R.id.news_content);
                vholder.time = (TextView) convertView.findViewById(R.id.news_time);
                vholder.associatedPhoto = (GridItemView) convertView
                        .findViewById(R.id.associated_photo);
                vholder.root = (FrameLayout) convertView.findViewById(R.id.follow_root);
                vholder.statusView = (ImageView) convertView.findViewById(R.id.follow_status);
                vholder.processView = (ImageView) convertView.findViewById(R.id.follow_process);
                convertView.setTag(vholder);
            } else {
                vholder = (ViewHolder) convertView.getTag();
            }
            User user = newsList.get(position).getUser();
            // clear the avatar left over from a recycled view
            vholder.photo.setImageBitmap(null);
            // The associated photo is reset and hidden for every row, because follow rows never
            // show it.
            vholder.associatedPhoto.reset();
            vholder.associatedPhoto.setVisibility(View.GONE);

            vholder.photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, FollowMessageActivity.class);
                    Intent intent = new Intent();
                    // The click re-reads the row at the position captured when the view was bound.
                    User user = newsList.get(position).getUser();
                    intent.putExtra(
                            "profile_identity_type",
                            0);
                    intent.putExtra(
                            "profile_identity_value",
                            user.getUserId());
                    intent.setClass(FollowMessageActivity.this,
                            ProfileInfoFragmentActivity.class);
                    startActivity(intent);
                }
            });
            bindView(vholder, user, position);

            return convertView;
        }

        private class ViewHolder {
            ImageView photo;
            TextView content;
            TextView time;
            GridItemView associatedPhoto;
            FrameLayout root;
            ImageView processView;
            ImageView statusView;
        }

        private void bindView(ViewHolder vholder, User user, int position) {
            // The photo view is cast to CircleView, which takes the user's level; the user id is
            // stored under favor_message_newsPhoto.
            CircleView s = (CircleView) vholder.photo;
            s.setLevel(user.getLevel());
            s.setTag(R.id.favor_message_newsPhoto, user.getUserId());
            ImageLoader.INSTANCE.displayImage(FollowMessageActivity.this, s, user.getAvatarUrl(), ImageOptions.avatarOptions(), null);
            TextView content = vholder.content;
            String string = FollowMessageActivity.this.getResources().getString(
                    R.string.follow_you);
            // The trailing space separates the name from the follow_you text, and applySpans
            // leaves it out of the highlight.
            String userNickName = user.getDisplayName() + " ";
            setHighlightedText(content, userNickName, userNickName + string);
            // The attention time must be a numeric string of a timestamp; any other value throws
            // NumberFormatException while the row is bound.
            vholder.time.setText(DateUtils2.formatElapsedTime(Long.parseLong((user.getAttentionTime())), FollowMessageActivity.this));

            // While a follow request is in flight, the spinner replaces the button, and the
            // button's listener is removed so it cannot send a second request.
            if(user.isFollowing()){
                vholder.statusView.setVisibility(View.INVISIBLE);
                vholder.statusView.setOnClickListener(null);
                vholder.processView.setVisibility(View.VISIBLE);
                vholder.processView.startAnimation(AnimationUtils.loadAnimation(XApplication.getContext(), R.anim.comment_sending));
            } else {
                vholder.processView.setVisibility(View.INVISIBLE);
                vholder.processView.clearAnimation();
                // Only relation "0" gets a clickable follow button; any other relation hides the
                // button, and the root stays visible in both cases.
                if("0".equals(user.getRelation())) {
                    vholder.root.setVisibility(View.VISIBLE);
                    vholder.statusView.setVisibility(View.VISIBLE);
                    // the view id carries the user id for the follow click
                    vholder.statusView.setId(Integer.parseInt(user.getUserId()));
                    vholder.statusView.setOnClickListener(new FollowClickListener(position));
                    vholder.statusView.setImageResource(R.drawable.un_followed);
                } else {
                    vholder.root.setVisibility(View.VISIBLE);
                    vholder.statusView.setVisibility(View.GONE);
                    vholder.statusView.setOnClickListener(null);
                }
            }
        }

        private void setHighlightedText(TextView textView, String userNickName,
                String originString) {
            // Emoticons are turned into codes before link parsing, so the span offsets refer to
            // the coded string that msp holds.
            originString = SmileyUtils.emoticonsToCodes(originString);
            textView.setText(originString);

            List<UrlSpanInfo> list = LinkSpanHelper.parseLinks(originString);
            SpannableString msp = new SpannableString(originString);
            // Each link gets both a color span and a click span over the same range; setting the
            // movement method is needed for the click span to respond to touches.
            for (UrlSpanInfo span : list) {
                UrlSpan urlSpan = new UrlSpan(span.getUrl());
                msp.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#1487cc")),
                        span.getStart(), span.getEnd(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                msp.setSpan(urlSpan, span.getStart(), span.getEnd(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setMovementMethod(new LinkMovementMethod());
                textView.setFocusable(false);
                textView.setText(msp);
            }
            // The text shown in the end comes from applySpans, which styles msp after any link
            // spans were added.
            applySpans(textView, userNickName, msp);
        }

        private void applySpans(TextView mNewsContent, String string, SpannableString msp) {
            // End index length - 1 excludes the trailing space. For example, "Ann " has length 4,
            // so the color and size cover indices 0 to 3, which is "Ann".
            msp.setSpan(new ForegroundColorSpan(Color.parseColor("#1a0909")), 0, string.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The true flag makes 16 a size in dip rather than pixels.
            msp.setSpan(new AbsoluteSizeSpan(16, true), 0,
                    string.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Smileys are drawn at the TextView's current text size so they line up with the text.
            mNewsContent.setText(SmileyUtils.replaceSmileys(getContext(), msp, mNewsContent
                    .getTextSize()));
        }

        private void followUser(String uid, final int position) {
            NeoLog.error("llxie", "setUserFollow " + uid);
            NeoLog.error("llxie", "setUserFollow position " + position);
            UmengEventTracker.FollowEvents.followMessage();
            EventTracker.FollowingEvents.trackFollowing(getContext(), EventTracker.FollowingEvents.messageFollowing);
            // Marking the user as following before the request redraws the row at once with the
            // spinner in place of the button.
            newsList.get(position).getUser().setFollowing(true);
            notifyDataSetChanged();
            UserFollowManager followManager = new UserFollowManager(uid, mContext);
            followManager.followUser(new ResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    handleFollowResult((User) object);
                }

                public void handleFollowResult(User user){
                    if (user != null) {
                        // The relation returned by the server is written to both the list and the
                        // local user table, so other screens reading UserDao see the new relation.
                        newsList.get(position).getUser().setRelation(user.getRelation());
                        UserDao.updateRelation(XApplication.getContext(), user.getUserId(), user.getRelation());
                        ToastUtil.showToast(R.string.follow_succ);
                    }
                    // Following is cleared on success and on failure alike, so the spinner always
                    // stops; on failure the relation stays unchanged and the button comes back.
                    newsList.get(position).getUser().setFollowing(false);
                    notifyDataSetChanged();
                }

                @Override
                public void onFail(NetworkException error) {
                    newsList.get(position).getUser().setFollowing(false);
                    notifyDataSetChanged();
                }

            });
        }

        @Instrumented
        private class FollowClickListener implements View.OnClickListener {
            int position;

            public FollowClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FollowMessageActivity.class);
                // String.valueOf turns the int id back into the decimal uid. For example, a view
                // id of 10086 sends uid "10086".
                followUser(String.valueOf(v.getId()), position);
            }

        }
    }

    /**
     * reload asks for cursor 0 and lets a non-empty result replace the list; loadmore asks after
     * the last row and appends.
     */
    private enum GetNewsMode {
        reload, loadmore
    }

    @Override
    public void finish() {
        super.finish();
        // The finish notification is sent after super.finish, on every path that ends the
        // activity, including the login redirect and the notification back path.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        // Pause is reported before the superclass pauses, while resume tracing wraps the
        // superclass call.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName()); 
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        // Start tracing uses the simple class name, while the other lifecycle reports use the full
        // name.
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Stop is reported only after the superclass has stopped.
        ActivityInfo.stopActivity();
    }
}
