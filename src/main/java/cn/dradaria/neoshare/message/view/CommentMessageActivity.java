/*
 * Shows the signed-in user's comment messages in a pull-to-refresh list, either comments made to
 * the user or comments the user sent; a drop-down panel opened from the title switches between the
 * two. The activity asks the presenter for data through loadComments, refresh and deleteComment,
 * and the presenter answers through the View2 callbacks showComments, showStatus, showLoadError
 * and removeItem. The comments list is owned by the activity and shared by reference with the
 * adapter, so every change to it is followed by notifyDataSetChanged. The presenter field is
 * assigned only in setPresenter, which must have run before initView, because initView already
 * issues the first load request.
 */
package cn.dradaria.neoshare.message.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.message.presenter.CommentMessagesContract;
import cn.dradaria.neoshare.message.presenter.CommentMessagesPresenter;
import cn.dradaria.neoshare.message.widget.MessagePopWindow;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides being the contract's view, the activity listens for long presses on list rows so it can
 * offer deletion.
 */
@Instrumented
public class CommentMessageActivity extends AbstractActivity implements AdapterView.OnItemLongClickListener, CommentMessagesContract.View2{
    private static final String TAG = "CommentMessageActivity";
    private CommentAdapter adapter;
    /**
     * The same list object is handed to CommentAdapter, so showComments and removeItem change it
     * in place rather than replacing it.
     */
    private List<MessageItem> comments;
    private LoadingView loadingView;
    private PullToRefreshListView listView;
    /**
     * The drop-down panel holding the two type tabs; while it is shown, both back paths only close
     * it.
     */
    private View commentTypeLayout;
    private TextView toMeTab, mySendTab;
    /**
     * Overlay shown together with the panel; tapping it closes the panel.
     */
    private View transparentView;
    /**
     * Starts as toMe, matching the title text set in initView.
     */
    private CommentType commentType = CommentType.toMe;
    private CommentMessagesContract.Presenter presenter;

    /**
     * Records whether the last request was a reload or a load-more, so showComments knows whether
     * to jump back to the top.
     */
    private enum GetNewsMode {
        reload, loadmore
    }

    private GetNewsMode newsMode = GetNewsMode.reload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate, and each early return below ends the trace before
        // leaving.
        ActivityInfo.startTraceActivity(getClass().getName());
        Log.e("dev_user","CommentMessageActivity-------------onCreate");
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity inside super.onCreate; in that
        // case nothing else is set up.
        if(isFinishing()){
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        // When the stored app uid is still the default, the user is sent to the login screen and
        // this activity finishes without building any views.
        if (AccountPrefs.isAppUidDefault(this)) {
            Intent intent = new Intent(this, NubiaLoginActivity.class);
            startActivity(intent);
            finish();
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        // The list must exist before initView, because the adapter created there keeps this
        // reference.
        comments = new ArrayList<MessageItem>();
        // The presenter is not stored here; the field is filled only through setPresenter, which
        // must have been called by the time initView runs refreshComments.
        new CommentMessagesPresenter(this);
        initView();
        // onReset runs after the first loadComments(true) issued inside initView.
        presenter.onReset();
        // The same from_notification extra later decides where back navigation goes.
        boolean fromNotification = getIntent().getBooleanExtra(
                "from_notification", false);
        if (fromNotification) {
            UmengEventTracker.MessageNotificationEvents.clickCommentAlert();
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * The loading view stays visible until showComments or showLoadError replaces it, and pulling
     * stays disabled until the first showStatus sets a mode.
     */
    private void initView() {
        setContentView(R.layout.comment_msg_layout);
        showBackView();
        String commentTo = getString(R.string.comment_to_me);
        setTitleText(commentTo);
        showTriangleDown();
        // Tapping the title toggles the panel; when opening, the tab for the current commentType
        // gets the dd191d color and the other gets c1a0909.
        setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentMessageActivity.class);
                if (commentTypeLayout.getVisibility() == View.VISIBLE) {
                    hideTypeLayout(true);
                } else {
                    showTypeLayout();
                    if (commentType == CommentType.mySend) {
                        toMeTab.setTextColor(ContextCompat.getColor(mContext, R.color.c1a0909));
                        mySendTab.setTextColor(ContextCompat.getColor(mContext, R.color.dd191d));
                    } else if (commentType == CommentType.toMe) {
                        toMeTab.setTextColor(ContextCompat.getColor(mContext, R.color.dd191d));
                        mySendTab.setTextColor(ContextCompat.getColor(mContext, R.color.c1a0909));
                    }
                }
            }
        });

        initTabs();

        loadingView = (LoadingView) findViewById(R.id.progressView);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();
        listView = (PullToRefreshListView) findViewById(R.id.news_view);
        listView.setMode(Mode.DISABLED);
        listView.setOnRefreshListener(refreshListener);

        adapter = new CommentAdapter(this, comments);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(this);

        // Reload mode makes the first showComments scroll the list to its top.
        newsMode = GetNewsMode.reload;
        refreshComments();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (comments == null || position < 1 || position > comments.size()) {
            return false;
        } else {
            MessagePopWindow popWindow = new MessagePopWindow(
                    getContext(), (position - 1), new MessagePopWindow.OnDeleteListener() {
                @Override
                public void onDelete(int position) {
                    presenter.deleteComment(position);
                }
            });
            popWindow.show(4, view);
        }
        return true;
    }

    /**
     * Both tabs share one listener that tells them apart by view id.
     */
    private void initTabs() {
        commentTypeLayout = findViewById(R.id.comment_type_layout);
        transparentView = findViewById(R.id.transparent_view);
        transparentView.setOnClickListener(transparentClickListener);
        toMeTab = (TextView) findViewById(R.id.comment_in);
        mySendTab = (TextView) findViewById(R.id.comment_out);
        toMeTab.setOnClickListener(tabClickListener);
        mySendTab.setOnClickListener(tabClickListener);
    }

    View.OnClickListener transparentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, CommentMessageActivity.class);
            hideTypeLayout(true);
        }
    };

    /**
     * A refresh is requested only when the type actually changes: toMe uses refresh(true), mySend
     * uses refresh(false). Tapping the already selected tab just repaints the colors, resets the
     * title and closes the panel.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, CommentMessageActivity.class);
            if (v.getId() == R.id.comment_in) {
                if (commentType == CommentType.mySend) {
                    commentType = CommentType.toMe;
                    presenter.refresh(true);
                }
                toMeTab.setTextColor(ContextCompat.getColor(mContext, R.color.dd191d));
                mySendTab.setTextColor(ContextCompat.getColor(mContext, R.color.c1a0909));
                setTitleText(R.string.comment_to_me);
            } else if (v.getId() == R.id.comment_out) {
                if (commentType == CommentType.toMe) {
                    commentType = CommentType.mySend;
                    presenter.refresh(false);
                }
                commentType = CommentType.mySend;
                toMeTab.setTextColor(ContextCompat.getColor(mContext, R.color.c1a0909));
                mySendTab.setTextColor(ContextCompat.getColor(mContext, R.color.dd191d));
                setTitleText(R.string.my_comment_to_other);
            }
            // The panel is closed only if it is on screen, because the tabs can also be reached
            // while it is animating.
            if (commentTypeLayout != null && commentTypeLayout.isShown()) {
                hideTypeLayout(true);
            }
        }
    };

    /**
     * Pulling from the start reloads the first page; pulling from the end loads the next page.
     */
    private PullToRefreshListView.RefreshListener refreshListener =
            new PullToRefreshListView.RefreshListener() {
                @Override
                public void onRefresh() {
                    refreshComments();
                }

                @Override
                public void onLoadMore() {
                    loadMoreComments();
                }
            };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            CrashTrail.getInstance().onItemClickEnter(view, position, CommentMessageActivity.class);
            // Header rows are subtracted so pos indexes comments; taps on a header give a negative
            // pos and taps past the last comment fail the upper bound, so both are ignored.
            int pos = position - listView.getHeaderViewsCount();
            if (pos >= 0 && comments != null&& pos <= comments.size() -1) {
                MessageItem item = comments.get(pos);
                String type = item.getType();
                NeoLog.debug(TAG, "item click");
                openCommentTarget(item, type);
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (commentTypeLayout != null && commentTypeLayout.isShown()) {
            hideTypeLayout(true);
            return;
        }
        if (isAttached() && getIntent().getBooleanExtra("from_notification", false)) {
            Log.e("dev_user","onBack------");
            startActivity(new Intent(XApplication.getContext(), FragmentTabsActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onBackClick() {
        if (commentTypeLayout != null && commentTypeLayout.isShown()) {
            hideTypeLayout(true);
            return;
        }
        if (isAttached() && getIntent().getBooleanExtra("from_notification", false)) {
            Log.e("dev_user","onBack-------------");
            startActivity(new Intent(XApplication.getContext(), FragmentTabsActivity.class));
            finish();
        } else {
            super.onBackClick();
        }
    }

    /**
     * With animate set, the panel slides up by its own height (-1.0 relative to itself) over 300
     * ms while the overlay fades out. Visibility is set to GONE right after starting, so the
     * animation only plays the exit and the views stop taking touches at once. clearAnimation
     * first drops a show animation still running with fillAfter.
     */
    private void hideTypeLayout(boolean animate) {
        if (commentTypeLayout == null || transparentView == null) {
            return;
        }
        commentTypeLayout.clearAnimation();
        transparentView.clearAnimation();
        if (!animate) {
            commentTypeLayout.setVisibility(View.GONE);
            transparentView.setVisibility(View.GONE);
            rotateTriangleDown();
            return;
        }

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1.0f);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setDuration(300);
        commentTypeLayout.startAnimation(translateAnimation);
        commentTypeLayout.setVisibility(View.GONE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
        alphaAnimation.setDuration(300);
        transparentView.startAnimation(alphaAnimation);
        transparentView.setVisibility(View.GONE);
        rotateTriangleDown();
    }

    /**
     * The panel slides down from one height above its place to 0 over 400 ms, and the overlay
     * fades in. Visibility is set before starting so the views are drawn during the animation, and
     * fillAfter keeps the final frame.
     */
    private void showTypeLayout() {
        if (commentTypeLayout == null || transparentView == null) {
            return;
        }
        commentTypeLayout.clearAnimation();
        transparentView.clearAnimation();
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setInterpolator(new DecelerateInterpolator(2));
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(400);
        commentTypeLayout.setVisibility(View.VISIBLE);
        commentTypeLayout.startAnimation(translateAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(400);
        transparentView.setVisibility(View.VISIBLE);
        transparentView.startAnimation(alphaAnimation);
        rotateTriangleUp();
    }



    /**
     * newsMode is set before the request so the later showComments callback knows this was a
     * reload.
     */
    private void refreshComments() {
        NeoLog.debug(TAG, "refresh");
        newsMode = GetNewsMode.reload;
        presenter.loadComments(true);
    }

    private void loadMoreComments() {
        NeoLog.debug(TAG, "loadMore");
        newsMode = GetNewsMode.loadmore;
        presenter.loadComments(false);
    }

    /**
     * Type "0" is a feed comment and "1" an album comment; any other type does nothing.
     */
    private void openCommentTarget(MessageItem message, String type) {
        NeoLog.debug(TAG, "type: " + type);
        if ("0".equals(type)) {
            openFeedDetail(message);
        } else if ("1".equals(type)) {
            openAlbumDetail(message);
        }
    }

    /**
     * A null feed means the target is gone, and the user gets a post_deleted toast. When the
     * comment's author id is non-empty and differs from the signed-in uid, the addcomment action
     * and the reply id and nickname are added, so the detail screen can start a reply to that
     * author; for the user's own comments no reply target is set.
     */
    private void openFeedDetail(MessageItem message) {
        if (message.getFeed() == null) {
            ToastUtil.showToast(R.string.post_deleted);
            return;
        } else {
            Intent intent = new Intent();
            intent.setClass(CommentMessageActivity.this, FeedDetailActivity.class);
            intent.putExtra("feed_id", message.getFeed().getFeedId());
            intent.putExtra("source", "message_list");
            String me = message.getUser().getUserId();
            if (!TextUtils.isEmpty(me) && !me.equals(AccountPrefs.getAppUid(XApplication.getContext()))) {
                intent.setAction("cn.dradaria.neoshare.addcomment");
                intent.putExtra("replyId", message.getId());
                intent.putExtra("replyusername", message.getUser().getNickName());
            }
            startActivity(intent);
        }
    }

    /**
     * Same rules as openFeedDetail, using the album id and an album_deleted toast.
     */
    private void openAlbumDetail(MessageItem message) {
        if (message.getAlbum() == null) {
            ToastUtil.showToast(R.string.album_deleted);
        } else {
            Intent intent = new Intent();
            intent.setClass(CommentMessageActivity.this, AlbumDetailActivity.class);
            intent.putExtra("neo_album_id", message.getAlbum().getAlbumId());
            String me = message.getUser().getUserId();
            if (!TextUtils.isEmpty(me) && !me.equals(AccountPrefs.getAppUid(XApplication.getContext()))) {
                intent.setAction("cn.dradaria.neoshare.addcomment");
                intent.putExtra("replyId", message.getId());
                intent.putExtra("replyusername", message.getUser().getNickName());
            }
            startActivity(intent);
        }
    }

    /**
     * Reads the activity's comments list directly, so every change to that list must be followed
     * by notifyDataSetChanged.
     */
    class CommentAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<MessageItem> comments;

        public CommentAdapter(Context context, List<MessageItem> comments) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.comments = comments;
        }

        @Override
        public int getCount() {
            // A null or empty list both report zero rows.
            return (comments == null || comments.size() <= 0) ? 0
                    : comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they change when a comment is removed.
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder tag. The avatar bitmap is cleared and the photo
         * state reset before binding, so a reused row does not show the previous comment's images
         * while the new ones load.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.new_news_list_item,
                        null);
                holder = new ViewHolder();

                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.news_photo);
                holder.content = (CustomTextView) convertView
                        .findViewById(R.id.news_content);
                holder.content.disableLinkIcons();
                holder.time = (TextView) convertView
                        .findViewById(R.id.news_time);
                holder.photo = (GridItemView) convertView
                        .findViewById(R.id.associated_photo);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MessageItem item = comments.get(position);
            holder.avatar.setImageBitmap(null);
            holder.photo.resetState();
            bindView(holder, item);
            return convertView;
        }

        private void bindView(ViewHolder holder, final MessageItem item) {
            CircleView avatar = (CircleView) holder.avatar;
            // The user level is set on the CircleView before its image starts loading.
            avatar.setLevel(item.getUser().getLevel());
            ImageLoader.INSTANCE.displayImage(CommentMessageActivity.this, avatar,
                    item.getUser().getAvatarUrl(), ImageOptions.avatarOptions(), null);

            // The avatar opens the author's profile, identified by type 0 and the author's user
            // id.
            avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, CommentMessageActivity.class);
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", item.getUser()
                            .getUserId());
                    intent.setClass(CommentMessageActivity.this,
                            ProfileInfoFragmentActivity.class);
                    startActivity(intent);
                }
            });

            CustomTextView content = holder.content;
            String replyToUsername = item.getUser().getNickName();
            String contentStr = item.getContent();
            // The nickname is passed as the reply name, with the emoji-decoded text, an empty
            // third argument and the comment's at-users.
            content.setReplyContentWithAt(replyToUsername, EmojiUtils.decodeEmoji(contentStr), "", item.getAtUsers());
            // Ten digits means the time is in seconds, otherwise in milliseconds
            String time;
            if (item.getDatetime().trim().length() == 10) {
                // For example "1500000000" is 10 characters long, so it becomes 1500000000000 ms
                // before formatting.
                time = DateUtils2.formatPastTime(Long.valueOf(item.getDatetime()) * 1000, getContext());
            } else {
                time = DateUtils2.formatPastTime(Long.valueOf(item.getDatetime()), getContext());
            }
            holder.time.setText(time);

            // The thumbnail comes from the feed or the album, depending on the same "0"/"1" type
            // used by openCommentTarget; a missing target hides it.
            ImageView photo = holder.photo.getThumbnail();
            String type = item.getType();
            if ("0".equals(type)) {
                if (item.getFeed() == null) {
                    photo.setVisibility(View.GONE);
                } else {
                    photo.setVisibility(View.VISIBLE);
                    Feed feed = item.getFeed();
                    String photoUrl = feed.getThumbnailUrl();
                    int detailtype = feed.getFeedType();
                    // Feed type 2 also shows the type icon on the thumbnail.
                    if (2 == detailtype) {
                        holder.photo.showTypeIcon();
                    }
                    ImageLoader.INSTANCE.displayImage(CommentMessageActivity.this, photo,
                            photoUrl, ImageOptions.configOptions(null), null);
                }
            } else if ("1".equals(type)) {
                if (item.getAlbum() == null) {
                    photo.setVisibility(View.GONE);
                } else {
                    photo.setVisibility(View.VISIBLE);
                    String photoUrl = item.getAlbum().getCoverUrl();
                    ImageLoader.INSTANCE.displayImage(CommentMessageActivity.this, photo,
                            photoUrl, ImageOptions.configOptions(null), null);
                }
            }

            // Tapping the thumbnail opens the same target as tapping the row.
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, CommentMessageActivity.class);
                    openCommentTarget(item, type);
                }
            });
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            ImageView avatar;
            CustomTextView content;
            TextView time;
            GridItemView photo;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listView != null) {
            listView.postRefreshComplete();
        }
        if (presenter != null) {
            presenter.onUpdate();
        }
    }

    public enum CommentType {
        toMe, mySend
    }

    @Override
    public void showComments(List<MessageItem> comments) {
        this.comments.clear();
        this.comments.addAll(comments);
        adapter.notifyDataSetChanged();
        if (newsMode == GetNewsMode.reload) {
            // Toggling stack-from-bottom brings the list back to its top
            if (!listView.isStackFromBottom()) {
                listView.setStackFromBottom(true);
            }
            listView.setStackFromBottom(false);
        }
        // An empty result shows a non-clickable no-comments message instead of the list.
        if (this.comments.size() == 0) {
            loadingView.showFailedNotClickable(R.string.message_no_comment);
        } else {
            loadingView.hideLoading();
        }
    }

    @Override
    public void showLoadError() {
        if (listView.isRefreshing2()) {
            ToastUtil.showToast(R.string.detail_network_error);
        }
        if (comments == null || comments.size() == 0) {
            loadingView.showNetworkError();
        } else {
            ToastUtil.showToast(R.string.detail_network_error);
        }
    }

    @Override
    public void showStatus(int loadState) {
        listView.postRefreshComplete();
        listView.setMode(Mode.BOTH);
        switch (loadState) {
            case 2:
                listView.setMode(Mode.BOTH);
                break;
            case 1:
                listView.setMode(Mode.PULL_FROM_START);
                listView.postNoMoreData();
                break;
            case 4:
                listView.postFooterNoMoreState();
                break;
            case 3:
                listView.setMode(Mode.PULL_FROM_START);
                break;
        }
    }

    @Override
    public void removeItem(int position) {
        if (comments == null || position < 0 || position >= comments.size()) {
            return;
        }
        comments.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Left empty on purpose; a failed delete keeps the comment in the list.
     */
    @Override
    public void showDeleteError(int position) {
    }

    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(CommentMessagesContract.Presenter presenter) {
        this.presenter = presenter;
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
        ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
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
}
