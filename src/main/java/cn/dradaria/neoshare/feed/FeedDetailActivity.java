/*
 * Shows one feed's detail screen: a pull-to-refresh list whose adapter renders the feed's photos,
 * a favor header and its comments, with a comment editor docked below. onCreate reads the feed id
 * and flags from the launching Intent, takes a first copy of the feed from FeedManager, and wires
 * the listeners. It then either triggers a pull-down refresh or asks for the favor list and
 * comments directly. Network results reach requestListener keyed by a request-code string, and
 * most are posted to the main-thread handler, which updates the shared feed field and the adapter.
 * A ContentObserver and a FeedChangeListener keep the feed in step with changes made elsewhere,
 * and onDestroy unregisters both.
 */
package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.feed.model.Feed;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.circle.CircleParams;
import cn.dradaria.neoshare.feed.action.FeedChangeListener;
import cn.dradaria.neoshare.feed.action.FeedFavorAction;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.service.ServiceManager;
import cn.dradaria.neoshare.service.db.FeedDbHelper;
import cn.dradaria.neoshare.service.http.LoginCallback;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.UserListParser;
import cn.dradaria.neoshare.service.response.FeedDetailResponse;
import cn.dradaria.neoshare.service.response.RecommendUsersResponse2;
import cn.dradaria.neoshare.share.SelectAtPersonActivity;
import cn.dradaria.neoshare.stats.StatsReporter;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.utils.TextUtil;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ResizeFrameLayout;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The handler below is created while the activity is constructed, so every message it handles runs
 * on that thread. The listeners read and write the same fields (feed, replyId and the
 * pending-action flags), so the order in which callbacks fire decides which state they see.
 */
@TargetApi(16)
public class FeedDetailActivity extends AbstractActivity {
    /**
     * List row positions include its header views, so every position calculation below subtracts
     * getHeaderViewsCount() before mapping rows to photos or comments.
     */
    private PullToRefreshListView listView;
    /**
     * Set in onCreate for the comment action and cleared by the first comment-load callback, so
     * the jump to the comment area happens only once.
     */
    private boolean showCommentOnStart = false;
    /**
     * The launching Intent is kept because refreshFavorState reads the reply extras from it after
     * login may have completed asynchronously.
     */
    private Intent intent;
    private String feedId;
    /**
     * The Intent action is checked in several places: the comment action opens the comment area,
     * addcomment pre-fills a reply, "show_review" turns on review mode, and the third-party start
     * action changes back navigation.
     */
    private String action;
    /**
     * When true, loadFeedDetail also requests recommended users for this feed.
     */
    private boolean recommend;
    /**
     * Marks a photo comment carried in by the launching Intent; it is sent after the first comment
     * load and then reset so later refreshes do not send it again.
     */
    private boolean remarkPhoto;
    private String remarkContent;
    private String remarkPhotoPath;
    /**
     * Replaced in full by each MESSAGE_UPDATE_FAVOR_LIST message with the users from the
     * recommended-users response.
     */
    private List<User> favorUsers;
    /**
     * Id of the comment being replied to. buildComment copies it into the new comment and resets
     * it to null, so a reply target applies to one comment only.
     */
    private String replyId;
    /**
     * When true, the list scrolls to the comments after the first refresh; onActivityResult clears
     * it on every returning result.
     */
    private boolean atMe;
    private TextView commentTitle;
    private View commentTitleView;
    /**
     * circleId and circleRole are passed to the more menu. The PHOTO_CHANGE receiver sets the role
     * back to 0 when the feed is removed from the circle.
     */
    private String circleId;
    int circleRole;
    /**
     * Chooses where back navigation goes when the screen was opened from the splash flow.
     */
    private boolean fromSplash;
    private BroadcastReceiver removeFeedReceiver;

    CommentEditor commentEditor;
    private int screenHeight;

    /**
     * Rendering of the feed and the comments is shared by every path through this adapter; it is
     * created once and kept for the activity's lifetime.
     */
    private FeedDetailAdapter detailAdapter;
    /**
     * Owns the comment list, the total and loaded counts, and paging; the adapter is handed the
     * same comment list in onCreate.
     */
    private CommentController commentController;
    /**
     * Null until a cached or fetched feed exists. The feed listener and MESSAGE_REFRESH replace it
     * wholesale, while a fetched detail is merged into it with updateFrom.
     */
    private Feed feed;
    /**
     * Empty view of the list; it shows the loading state, network errors and the not-exist message
     * while the adapter has no rows.
     */
    LoadingView loadingView;


    /**
     * Watches the feed content URI, including descendant URIs, and schedules a reload from
     * FeedManager when a change concerns this feed or its owner.
     */
    private ContentObserver commentObserver = new ContentObserver(new Handler()) {
        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Changes that arrive before any feed is known are ignored, because there is nothing
            // to compare against.
            if (feed == null) {
                return;
            }

            String comeId;
            String thisId;
            // A "user" typed change is matched against the feed owner's id; any other change is
            // matched against this screen's feed_id.
            if ("user".equals(uri.getQueryParameter("type"))) {
                DebugLog.d(TAG, "CO-->onChange  from user  " + selfChange);
                if (feed == null || feed.getUser() == null) {
                    return;
                }
                comeId = uri.getQueryParameter("userId");
                thisId = feed.getUser().getId();

            } else {
                DebugLog.d(TAG, "CO-->onChange  from feed  " + selfChange);
                comeId = uri.getQueryParameter("feed_id");
                thisId = feedId;
            }

            DebugLog.d(TAG, "CO-->thisId = " + thisId + "  comeId = " + comeId);

            // A missing id, or an id for a different feed or user, is dropped.
            if (TextUtils.isEmpty(comeId) || !comeId.equals(thisId)) {
                return;
            }

            // Debounces: a pending refresh is cancelled and a new one is posted 500 ms out, so
            // three changes 100 ms apart lead to one reload, 500 ms after the last one.
            if (handler.hasMessages(MESSAGE_REFRESH)) {
                handler.removeMessages(MESSAGE_REFRESH);
            }
            handler.sendEmptyMessageDelayed(MESSAGE_REFRESH, 500);
        }
    };

    /**
     * Reacts to FeedManager change events. Only events for the same feed id are applied: the feed
     * object is swapped and the favor list and editor icon are realigned.
     */
    private FeedChangeListener feedListener = new FeedChangeListener() {

        @Override
        public void onFeedChanged(int action, Feed tmp) {
            if (FeedDetailActivity.this.feed != null && FeedDetailActivity.this.feed.getId().equals(tmp.getId())) {
                FeedDetailActivity.this.feed = tmp;
                // updateFavorState adds or removes the current user in the new feed's favor list
                // so that it matches its isFavorited flag.
                updateFavorState(FeedDetailActivity.this.feed.isFavorited());
                if (FeedDetailActivity.this.feed != null && commentEditor != null) {
                    commentEditor.setFavorite(feed.isFavorited());
                }
            }

        }
    };



    /**
     * Handles taps on the status icon inside a comment row; the row view's tag is cast to the
     * Comment it shows.
     */
    private View.OnClickListener commentItemClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.comm_status:
                    Comment comment = (Comment) v.getTag();
                    if (comment.getStatus() == Comment.CommentStatus.FAILED) {
                        // Only FAILED comments are resent, and the editor is left untouched
                        // because the text comes from the stored comment, not the input.
                        sendComment(comment, false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the pinned comment title bar once the list has scrolled down to the comment rows, and
     * hides it above them.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount) {
            if (detailAdapter == null) {
                return;
            }
            // Until at least one comment is loaded, the title bar keeps whatever visibility it
            // already has.
            if (commentController.getLoadedCount() <= 0) {
                return;
            }
            int firstVisibleIndex = firstVisibleItem;
            int parentCommentFirstVisibleIndex = firstVisibleIndex - listView.getHeaderViewsCount(); //减去headView的个数
            int firstCommentVisibileIndex = -1;
            //feed不为null，那么就有tagview的1个头布局，有点赞的布局的头布局
            if ( feed != null && feed.getPhotos() != null) {
                //第一个discription的字符串的位置就是字符串对象 + 2个头布局 + 从0开始
                firstCommentVisibileIndex = feed.getPhotos().size() + 2;
            }


            // The first comment row sits after the photo rows and two more rows. Example: 3 photos
            // and 1 header give a threshold of 5, and firstVisibleItem 6 gives 6 - 1 = 5, which
            // shows the title.
            if (parentCommentFirstVisibleIndex >= firstCommentVisibileIndex) {
                // Visibility and the title text are changed only on a transition, so the count
                // shown is the one current when the title bar last appeared.
                if (commentTitleView.getVisibility() != View.VISIBLE) {
                    commentTitleView.setVisibility(View.VISIBLE);

                    int commentNum = commentController.getCommentCount();
                    // With a comment count of 0 the bar stays visible but the count text is
                    // hidden.
                    if (commentNum > 0) {
                        //显示评论标题
                        commentTitle.setVisibility(View.VISIBLE);
                        String strTitle = getString(R.string.comment_num_1, commentNum);
                        commentTitle.setText(strTitle);
                    } else {
                        commentTitle.setVisibility(View.GONE);
                    }
                }
            } else {
                if (commentTitleView.getVisibility() != View.GONE) {
                    commentTitleView.setVisibility(View.GONE);
                }
            }
        }
    };

    private PullToRefreshListView.RefreshListener refreshListener =
            new PullToRefreshListView.RefreshListener() {
                @Override
                public final void onPullDownToRefresh() {
                    // In review mode the reply target and the open editor are kept across a
                    // refresh.
                    if (!isReviewAction()) {
                        replyId = null;
                        if (commentEditor != null) {
                            commentEditor.hideInput();
                        }
                    }
                    // A pull-down reloads the whole feed detail; the result comes back through
                    // requestListener under "getFeedDetail".
                    String loginSession = LoginUtils.getToken(FeedDetailActivity.this);
                    ServiceManager.INSTANCE.getFeedDetail("getFeedDetail", requestListener, loginSession, feedId);
                }

                @Override
                public final void onPullUpToRefresh() {
                    // Pull-up is only handled once a feed is loaded and rows exist. In every other
                    // branch onRefreshComplete is called so the footer spinner stops.
                    if (feed != null && !isAdapterEmpty()) {
                        if (!isReviewAction()) {
                            if (commentEditor != null) {
                                commentEditor.hideInput();
                            }
                        }
                        if (LoginUtils.isVisitor(XApplication.getContext())) {
                            AppUtils.startLogin(FeedDetailActivity.this);
                            listView.onRefreshComplete();
                            return;
                        }

                        int commentCount = commentController.getCommentCount();
                        // A total of 0 comments means no usable count yet, so a full refresh is
                        // run instead of loading a next page.
                        if (commentCount <= 0) {
                            // 加载更多时refresh comments
                            DebugLog.d(TAG, "loadMoreComments,refresh comments");
                            refreshComments();
                        } else {
                            // loadMore returning true means a page request is in flight and
                            // onLoadMoreDone will stop the spinner; false means nothing to load,
                            // so it is stopped here.
                            if (commentController.loadMore()) {
                                // 加载更多
                            } else {
                                listView.onRefreshComplete();
                            }
                        }
                    } else {
                        listView.onRefreshComplete();
                    }
                }
            };

    @Override
    protected void onMoreClick() {
        // Visitors are sent to login before the menu can open, and nothing happens until a feed is
        // loaded.
        StatsReporter.moreClick();
        if (LoginUtils.isVisitor(this)) {
            AppUtils.startLogin(this);
            return;
        }

        if (feed == null) {
            return;
        }

        if (commentEditor.isShown()) {
            commentEditor.hideInput();
        }
        CircleParams params = new CircleParams();
        params.setCircleId(circleId);
        // The role is only copied when positive, so a 0 role, including one reset by the receiver,
        // keeps CircleParams' default.
        if (circleRole > 0) {
            params.getCircleUser().setRole(circleRole);
        }
        FeedMoreMenu menu = new FeedMoreMenu(this, feed, 1, params);
        menu.show(findViewById(R.id.more1_layout));
    }

    // 更新点赞头像
    final void refreshFavorState() {
        // hasLocalPohto ends up true only when the feed exists, its owner id is not "-1", it has
        // photos, and every photo has a non-empty URL. Example: two photos with one empty URL set
        // it true in the loop, and the inversion makes it false.
        boolean hasLocalPohto = false;
        if (feed != null && !feed.getUser().getId().equals("-1") && feed.getPhotos().size() > 0) {
            for (int i = 0; i < feed.getPhotos().size(); i++) {
                String url = feed.getPhotos().get(i).getUrl();
                if (TextUtils.isEmpty(url)) {
                    hasLocalPohto = true;
                    break;
                }
            }
            hasLocalPohto = !hasLocalPohto;
        } else {
            hasLocalPohto = false;
        }

        // When the check fails the list is put into its refreshing state. When it passes,
        // pull-down is enabled and the favor list and the comments are requested directly with the
        // current feed.
        if (hasLocalPohto == false) {
            listView.setRefreshing();
        } else {
            this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            ServiceManager.INSTANCE.requestFavorList(this, this.feedId, "request_favor_list", requestListener);
            loadFeedDetail();
        }
        // For the addcomment action, a reply hint is set only when both replyId and replyusername
        // are present; otherwise replyId is cleared so the comment goes to the feed. The editor
        // opens 200 ms later.
        if ("cn.dradaria.neoshare.addcomment".equals(action)) {
            replyId = intent.getStringExtra("replyId");
            String replyusername = intent.getStringExtra("replyusername");
            if (!TextUtils.isEmpty(replyId) && !TextUtils.isEmpty(replyusername)) {
                String robj = getResources().getString(R.string.str_comment_reply, replyusername);
                robj += " ";
                commentEditor.setHint(robj);
            } else {
                replyId = null;
            }
            handler.sendEmptyMessageDelayed(MESSAGE_SHOW_COMMENT_VIEW, 200);
        }
    }

    private void showCommentEditor() {
        // Visitors are sent to login instead of getting the keyboard.
        if (LoginUtils.isVisitor(getApplicationContext())) {
            AppUtils.startLogin(this);
        } else {
            commentEditor.showInput();
        }
    }

    private void fillCommentInput(String content) {
        // Resets the hint and reply target only when nothing has been typed; typed text keeps both
        // its hint and its reply target.
        String inputedContent = commentEditor.getEditText().getText().toString();
        if (TextUtils.isEmpty(inputedContent)) {
            commentEditor.setHint(content);
            commentEditor.setText("");
            replyId = null;
        } else {
            DebugLog.v("comment", "is not empty");
        }
    }

    private CommentEditor.SendListener commentEditorListener = new CommentEditor.SendListener() {
        @Override
        public final void onSend(String content) {
            // Login is checked before any stats are reported or any comment is built.
            if (LoginUtils.isVisitor(getApplicationContext())) {
                AppUtils.startLogin(FeedDetailActivity.this);
                return;
            }
            StatsReporter.sendCommentClick();
            // The content is formatted, built into a photo-less comment with the current replyId,
            // and sent with the input cleared.
            String finalContent = TextUtil.formatContent(content);
            Comment com = buildComment(finalContent, null);
            sendComment(com, true);
        }

        @Override
        public final void onFavoriteClick() {
            if (LoginUtils.isVisitor(getApplicationContext())) {
                AppUtils.startLogin(FeedDetailActivity.this);
            } else {
                StatsReporter.favoriteClick();
                // A tap before the feed is loaded is ignored.
                if (feed != null) {
                    toggleFavorite();
                }
            }
        }
    };

    // @ 某人监听
    private CommentEditor.AtPersonListener atPersonListener = new CommentEditor.AtPersonListener() {
        @Override
        public void onAtPerson() {
            // The picker is opened with request code 2 and the current cursor index; the chosen
            // name is inserted in onActivityResult.
            if (LoginUtils.isVisitor(getApplicationContext())) {
                AppUtils.startLogin(FeedDetailActivity.this);
                return;
            }

            Intent intent = new Intent();
            intent.setClass(FeedDetailActivity.this, SelectAtPersonActivity.class);
            intent.putExtra("index", commentEditor.getSelectionIndex());
            startActivityForResult(intent, 2);
        }
    };

    private CommentController.LoadCallback commentCallback = new CommentController.LoadCallback() {

        @Override
        public final void onRefreshDone() {
            // Example: a total of 25 with 20 loaded allows pull-up paging (BOTH), 25 of 25 loaded
            // shows the no-more footer, and a total of 0 leaves only pull-down.
            listView.onRefreshComplete();
            refreshDetailView();
            if (commentController.getCommentCount() > 0) {
                // 还有更多
                if (commentController.getCommentCount() <= commentController.getLoadedCount()) {
                    listView.showNoMore();
                } else {
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            } else {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }

            // The photo comment from the launch Intent is sent after the first successful load,
            // and the flag is reset so it is sent only once.
            if (remarkPhoto) {
                Comment comment = buildComment(remarkContent, remarkPhotoPath);
                sendComment(comment, true);
                commentEditor.clearInput();
                remarkPhoto = false;
            }

            // atMe and showCommentOnStart both queue the same delayed scroll; each flag is cleared
            // when used.
            if (atMe) {
                atMe = false;
                handler.sendEmptyMessageDelayed(MESSAGE_SCROLL2COMMENT, 100);
            }

            if (showCommentOnStart) {
                showCommentOnStart = false;
                // 跳到评论区
                handler.sendEmptyMessageDelayed(MESSAGE_SCROLL2COMMENT, 100);
            }
        }

        @Override
        public final void onLoadMoreDone() {
            listView.onRefreshComplete();
            refreshDetailView();
            // Once any comment is loaded, pull-up is re-enabled and the footer is reset for the
            // next page.
            int count = commentController.getLoadedCount();
            if (count > 0) {
                listView.setMode(PullToRefreshBase.Mode.BOTH);
                listView.resetFooter();
            }

            if (remarkPhoto) {
                Comment comment = buildComment(remarkContent, remarkPhotoPath);
                sendComment(comment, true);
                commentEditor.clearInput();
                remarkPhoto = false;
            }

            if (showCommentOnStart) {
                showCommentOnStart = false;
                // 跳到评论区
                handler.sendEmptyMessageDelayed(MESSAGE_SCROLL2COMMENT, 100);
            }
        }
    };

    private CommentController.AddCommentCallback addCommentCallback = new CommentController.AddCommentCallback() {
        @Override
        public final void onSuccess() {
            // The total is raised locally by one (7 becomes 8) without a reload, and the rows are
            // redrawn.
            int commentCount = commentController.getCommentCount();

            commentController.setCommentCount(commentCount + 1);
            refreshDetailView();
        }

        @Override
        public final void onFailure(String errorCode) {
            // Error codes are sorted into groups: auth codes go to the login handler, feed-missing
            // codes and the comment-ban code show their own toasts, and anything else shows a
            // network error. The list is redrawn in every case.
            if ("10004".equals(errorCode) || "1001".equals(errorCode)) { //auth错误提示去登陆
                AppUtils.handleAuthError(FeedDetailActivity.this,
                        "getFeedDetail");
            } else if ("200002".equals(errorCode) || "200005".equals(errorCode) || "1101".equals(errorCode)) {
                // 这些错误码都是表示feed不存在
                ToastUtil.show(R.string.no_exist);
            } else if ("200004".equals(errorCode)) {
                ToastUtil.show(R.string.id_ban_comment);
            } else {
                ToastUtil.show(R.string.network_error);
            }

            refreshDetailView();
        }

    };

    private CommentController.DeleteCommentCallback deleteCommentCallback =
            new CommentController.DeleteCommentCallback() {

                @Override
                public final void onSuccess() {
                    // The total is lowered locally by one after the server confirms the deletion.
                    int commentCount = commentController.getCommentCount();

                    commentController.setCommentCount(commentCount - 1);
                    refreshDetailView();
                }

                @Override
                public final void onFailure(String errorCode) {
                    // The auth code goes to the login handler; any other code only shows the
                    // delete-failed toast.
                    if ("10004".equals(errorCode)) { //auth错误提示去登陆
                        AppUtils.handleAuthError(FeedDetailActivity.this,
                                "delete comment");
                    } else {
                        ToastUtil.show(R.string.delete_comment_fail);
                    }
                }
            };

    // ListView的Item点击监听
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // Maps a tapped row to a comment. Only positions strictly after photos + 2 count, so with
        // 3 photos, header-adjusted positions 6 and up reach getCommentIndex.
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position,
                                      long id) {
            position -= listView.getHeaderViewsCount();
            int firstCommentPosition = -1;
            //feed不为null，那么就有tagview的1个头布局，有点赞的布局的头布局
            if (feed != null && feed.getPhotos() != null) {
                //第一个discription的字符串的位置就是字符串对象 + 2个头布局 + 从0开始
                firstCommentPosition = feed.getPhotos().size() + 2;
            }
            if (position > firstCommentPosition) {
                // 评论列表
                int commentIndex = detailAdapter.getCommentIndex(position);
                // Indices outside the loaded range, for example rows the adapter does not map to a
                // comment, are ignored.
                if (commentIndex < 0 || commentIndex > commentController.getLoadedCount() - 1) {
                    return;
                }

                Comment comment = commentController.getComment(commentIndex);

                if (LoginUtils.isVisitor(getApplicationContext())) {
                    AppUtils.startLogin(FeedDetailActivity.this);
                    return;
                }

                String selfUser = LoginUtils.getUserId(FeedDetailActivity.this);
                String commentUser = comment.getUserId();
                Comment.CommentStatus status = comment.getStatus();
                // Only DONE comments by another user start a reply: the input is cleared, the hint
                // names the author, replyId is set to that comment and the editor opens.
                switch (status) {
                    case DONE:

                        // 回复
                        if (!selfUser.equals(commentUser)) {
                            // 自己的评论不回复
                            String userName = comment.getUserName();
                            String res = getString(R.string.str_comment_reply, userName);
                            replyId = comment.getId();
                            commentEditor.clearInput();
                            commentEditor.setHint(res + " ");
                            showCommentEditor();
                        }
                        break;
                    default:
                        break;

                }
            }
        }
    };

    // ListView的Item长按监听
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        // Uses the same row-to-comment mapping as a tap. It returns true to consume the press when
        // a comment row was hit, including the visitor-to-login case, and false otherwise.
        @Override
        public final boolean onItemLongClick(AdapterView<?> parent, View view,
                                             int position, long id) {
            position -= listView.getHeaderViewsCount();
            int firstCommentPosition = -1;
            //feed不为null，那么就有tagview的1个头布局，有点赞的布局的头布局
            if (feed != null && feed.getPhotos() != null) {
                //第一个discription的字符串的位置就是字符串对象 + 2个头布局 + 从0开始
                firstCommentPosition = feed.getPhotos().size() + 2;
            }
            if (position > firstCommentPosition) {
                // 评论列表
                int commentIndex = detailAdapter.getCommentIndex(position);
                if (commentIndex < 0 || commentIndex > commentController.getLoadedCount() - 1) {
                    return false;
                }
                DebugLog.i("feed_debug", "onCommentItemLongClick:" + commentIndex);

                if (LoginUtils.isVisitor(getApplicationContext())) {
                    AppUtils.startLogin(FeedDetailActivity.this);
                    return true;
                }

                Comment comment = commentController.getComment(commentIndex);
                CommentLongPressMenu mCommentLongPressMenu = new CommentLongPressMenu(FeedDetailActivity.this, comment);
                mCommentLongPressMenu.show(view);
                return true;
            }

            return false;
        }
    };

    private static final String TAG = "FeedDetailActivity";

    // 队列消息id
    private static final int MESSAGE_DETAIL = 256;
    /**
     * Message ids handled by the handler below; each request or delayed UI step is posted as one
     * of these.
     */
    private static final int MESSAGE_DETAIL_ERROR = 257;
    private static final int MESSAGE_REFRESH = 599;
    private static final int MESSAGE_SCROLL2COMMENT = 596;
    private static final int MESSAGE_SCROLL2POSITION = 0x00000250;
    private static final int MESSAGE_SHOW_COMMENT_VIEW = 594;
    private static final int MESSAGE_GET_FEED_USERS_ERROR = 0x00000211;
    private static final int MESSAGE_UPDATE_FAVOR_LIST = 528;
    private static final int MESSAGE_LOAD_FEED = 768;
    private static final int MESSAGE_UPDATE_FAVORITE = 597;

    /**
     * COMMENT_LIST_REFRESH_DELAY sets the delay before scrolling to a just-sent comment;
     * HIDE_LOADING_IMAGE_DELAY sets the delay between showing a fetched detail and loading its
     * comments.
     */
    private static final long COMMENT_LIST_REFRESH_DELAY = 500; // ms
    private static final long HIDE_LOADING_IMAGE_DELAY = 200; // ms

    /**
     * Central point for UI updates: request callbacks and delayed steps post here, and each case
     * touches the list, the adapter or the editor.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the fetched feed, ends the pull-down and keeps only pull-down enabled;
                // comments are loaded 200 ms later by MESSAGE_LOAD_FEED.
                case MESSAGE_DETAIL:
                    detailAdapter.setFeed(feed);
                    detailAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    handler.sendEmptyMessageDelayed(MESSAGE_LOAD_FEED, HIDE_LOADING_IMAGE_DELAY);
                    break;
                case MESSAGE_LOAD_FEED:
                    loadFeedDetail();
                    break;
                case MESSAGE_DETAIL_ERROR:
                    if (listView != null) {
                        listView.onRefreshComplete();
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    String errorCode = (String) msg.obj;
                    // onError posts an empty string, which matches none of the listed codes and so
                    // reaches the generic branch; "200004" is left silent while the detail loads.
                    if ("10004".equals(errorCode) || "1001".equals(errorCode)) { //auth错误提示去登陆
                        AppUtils.handleAuthError(FeedDetailActivity.this,
                                "getFeedDetail");
                    } else if ("200002".equals(errorCode) || "200005".equals(errorCode) || "1101".equals(errorCode)){
                        // 这些错误码都是表示feed不存在
                        showNotExist();
                    } else if ("200004".equals(errorCode)){
                        // 加载详情时不提示
                    } else {
                        // The loading view shows a network error only when nothing has been drawn
                        // yet; the toast is shown either way.
                        if (isAdapterEmpty()) {
                            loadingView.showNetworkError();
                        }
                        ToastUtil.show(R.string.network_error);
                    }
                    break;
                case MESSAGE_SCROLL2COMMENT:
                    if (listView != null) {
                        // Jumps to the row after photos + 2. Example: 3 photos and 1 header give
                        // selection 3 + 2 + 1 = 6.
                        int firstCommentPosition = -1;
                        //feed不为null，那么就有tagview的1个头布局，有点赞的布局的头布局
                        if (feed != null && feed.getPhotos() != null) {
                            //第一个discription的字符串的位置就是字符串对象 + 2个头布局 + 从0开始
                            firstCommentPosition = feed.getPhotos().size() + 2;
                        }
                        int selection =
                                firstCommentPosition + listView.getHeaderViewsCount();
                        listView.setSelected(true);
                        listView.setSelection(selection);
                    }
                    break;
                case MESSAGE_SCROLL2POSITION:
                    if (listView != null) {
                        // Same target row as the jump above, but reached with a smooth scroll that
                        // stops 1 px from the top.
                        int firstCommentPosition = -1;
                        //feed不为null，那么就有tagview的1个头布局，有点赞的布局的头布局
                        if (feed != null && feed.getPhotos() != null) {
                            //第一个discription的字符串的位置就是字符串对象 + 2个头布局 + 从0开始
                            firstCommentPosition = feed.getPhotos().size() + 2;
                        }
                        int selection = firstCommentPosition + listView.getHeaderViewsCount();
                        listView.smoothScrollToPositionFromTop(selection, 1);
                    }
                    break;
                case MESSAGE_SHOW_COMMENT_VIEW:
                    showCommentEditor();
                    break;
                case MESSAGE_UPDATE_FAVOR_LIST:
                    // A null payload is ignored. Otherwise the list is replaced with the
                    // recommended users and the rows are redrawn.
                    if (msg.obj != null) {
                        favorUsers.clear();
                        favorUsers.addAll((ArrayList<User>) msg.obj);
                        refreshDetailView();
                    }
                    break;
                case MESSAGE_UPDATE_FAVORITE:
                    if (detailAdapter != null) {
                        detailAdapter.notifyDataSetChanged();
                    }
                    break;
                case MESSAGE_REFRESH:
                    DebugLog.d(TAG, "ct-->FeedColumns.CONTENT_URI onChange");
                    // Re-reads the feed from FeedManager. The result may be null, and the adapter
                    // is given whatever comes back.
                    feed = FeedManager.INSTANCE.getFeed(feedId);
                    if (detailAdapter == null) {
                        detailAdapter = new FeedDetailAdapter(FeedDetailActivity.this);
                    }
                    detailAdapter.setFeed(feed);
                    if (feed != null && commentEditor != null) {
                        commentEditor.setFavorite(feed.isFavorited());
                    }
                    detailAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private void showNotExist() {
        // The message goes into the loading view when no rows exist, and into a toast over the
        // existing content otherwise.
        if (isAdapterEmpty()) {
            String text = getResources().getString(R.string.no_exist);
            loadingView.showMessage(text);
        } else {
            ToastUtil.show(R.string.no_exist);
        }
    }

    private void sendComment(Comment comment, boolean clearInput) {
        // Sending needs a loaded feed and a logged-in user, and a comment already in SENDING state
        // is refused with a toast.
        boolean canSend = false;
        if (feed != null) {
            if (LoginUtils.isVisitor(this)) {
                AppUtils.startLogin(this);
            } else if (comment != null && comment.getStatus() == Comment.CommentStatus.SENDING) {
                ToastUtil.show(R.string.comment_sending);
            } else {
                canSend = true;
            }
        }

        if (!canSend) {
            return;
        }

        // Clearing the input also drops any reply target and hides the keyboard, so the next
        // comment starts as a plain feed comment.
        if (clearInput) {
            commentEditor.clearInput();
            replyId = null;
            // 隐藏键盘
            commentEditor.hideInput();
        }

        // Comments without a photo path go through addComment and are counted as emoji, @-mention
        // or text, checked in that order. Example: "hi @bob" with no emoji counts as a mention.
        // Photo comments go through addPhotoComment.
        if (TextUtils.isEmpty(comment.getPhotoPath())) {
            commentController.addComment(comment, clearInput, addCommentCallback);
            if (StringUtils.containsEmoji(comment.getContent())) {
                UmengEventTracker.trackCommentWithFace();
            } else if (comment.getContent() != null && comment.getContent().contains("@")) {
                UmengEventTracker.trackCommentAt();
            } else {
                UmengEventTracker.trackCommentText();
            }
        } else {
            UmengEventTracker.trackCommentWithPhoto();
            commentController.addPhotoComment(comment, clearInput, addCommentCallback);
        }
        // The rows are redrawn right away, and the scroll to the comment area follows 500 ms
        // later.
        detailAdapter.refresh();

        handler.sendEmptyMessageDelayed(MESSAGE_SCROLL2POSITION, COMMENT_LIST_REFRESH_DELAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Stops right after the parent onCreate if the activity is already finishing, so none of
        // the setup below runs.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.pic_details_1);

        intent = getIntent();
        action = intent.getAction();
        feedId = intent.getStringExtra("feed_id");
        recommend = intent.getBooleanExtra("recommend", false);
        atMe = getIntent().getBooleanExtra("at_me", false);
        remarkPhoto = intent.getBooleanExtra("REMARK_PHOTO", false);
        if (remarkPhoto) {
            remarkContent = intent.getStringExtra("content");
            remarkPhotoPath = intent.getStringExtra("remark_photo_path");
        }

        if ("cn.dradaria.neoshare.comment".equals(action)) {
            showCommentOnStart = true;
        }
        circleId = intent.getStringExtra("circle_id");
        circleRole = intent.getIntExtra("circle_role", 0);
        fromSplash = intent.getBooleanExtra("from_splash", false);
        DebugLog.d(TAG, "circleid = " + circleId + "  role = " + circleRole);
        // The cached feed's favor count and users are emptied, so the favor header starts blank
        // until the favor list request or its database fallback fills it.
        try {
            feed = FeedManager.INSTANCE.getFeed(feedId);
            if (feed != null) {
                feed.setFavoriteCount(0);
                feed.setFavorUsers("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The observer is registered with descendant URIs included, so per-feed and per-user
        // change URIs under CONTENT_URI also reach it.
        XApplication.getContext().getContentResolver().registerContentObserver(FeedDbHelper.FeedUris.CONTENT_URI, true,
                this.commentObserver);

        this.favorUsers = new ArrayList<User>();

        commentController = new CommentController(this, feedId);
        commentController.setLoadCallback(commentCallback);

        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // 初始化标题等导航信息
        showBackView();

        setTitleText(R.string.str_photo_detail);

        showMoreView();

        commentTitleView = findViewById(R.id.parent_comment_title_view);
        commentTitle = (TextView) findViewById(R.id.parent_comment_title);


        this.listView = (PullToRefreshListView) findViewById(R.id.content_list);
        // Pulling is disabled until the first detail or comment result sets a mode.
        this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
        this.listView.setOnRefreshListener(refreshListener);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setOnItemLongClickListener(itemLongClickListener);
        this.listView.setOnScrollListener(scrollListener);

        loadingView = (LoadingView) this.findViewById(R.id.pic_loading);
        // The loading view stands in for the list while the adapter has no rows.
        this.listView.setEmptyView(loadingView);

        commentEditor = (CommentEditor) findViewById(R.id.comment_editor);
        commentEditor.setSendListener(commentEditorListener);
        commentEditor.prepare();
        // @ 某人监听
        commentEditor.setAtPersonListener(atPersonListener);
        commentEditor.show();

        ((ResizeFrameLayout) this.findViewById(R.id.feed_detail_root)).setOnSizeChangedListener(new ResizeFrameLayout.OnSizeChangedListener() {

            // When the layout grows back and the input is no longer active, an empty input gets
            // its hint and reply target reset.
            @Override
            public void onSizeBigger() {
                DebugLog.d(TAG, "debug onSizeBigger ");
                if (!commentEditor.isInputActive()) {
                    fillCommentInput(commentEditor.getInputText());
                }
            }

            @Override
            public void onSizeSmaller() {
                DebugLog.d(TAG, "debug onSizeSmaller ");
            }

        });

        if (detailAdapter == null) {
            detailAdapter = new FeedDetailAdapter(FeedDetailActivity.this);
        }
        // The adapter renders the controller's own comment list, so changes made by the controller
        // show up on the next refresh().
        detailAdapter.setComments(commentController.getComments());
        detailAdapter.setFeed(feed);
        detailAdapter.setCommentController(commentController);
        detailAdapter.setOnCommentClickListener(commentItemClickListener);
        listView.setAdapter(detailAdapter);

        // 获取点赞列表
        if (LoginUtils.isVisitor(this)) {
            // A visitor session is first established through ensureLogin; on success the load
            // starts as it does for a logged-in user, and on failure the network error is shown.
            ServiceManager.INSTANCE.ensureLogin(new LoginCallback() {

                @Override
                public void onSuccess() {
                    refreshFavorState();
                }

                @Override
                public void onFailure() {
                    loadingView.showNetworkError();
                }

            });
        } else {
            refreshFavorState();
        }

        if (removeFeedReceiver == null) {
            // Listens for PHOTO_CHANGE broadcasts; the "remove_feed_from_circle" type resets
            // circleRole so the more menu stops passing a role.
            removeFeedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    String action = i.getAction();
                    if (action.equals("PHOTO_CHANGE")) {
                        String dataType = i.getStringExtra("type");
                        if ("remove_feed_from_circle".equals(dataType)) {
                            circleRole = 0;
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");

        registerReceiver(removeFeedReceiver, filter);

        // Registration is paired with removeListener in onDestroy.
        FeedManager.INSTANCE.addListener(feedListener);
    }

    @Override
    protected void onStop() {

        // The editor is paused before the parent onStop runs.
        commentEditor.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The handler queue and the observer are only cleared when createInterrupt is false; the
        // receiver and feed listener are unregistered in every case.
        if (!createInterrupt) {
            DebugLog.i("feed_debug", "feeddetail ondestroy");
            handler.removeCallbacksAndMessages(null);
            this.getContentResolver().unregisterContentObserver(this.commentObserver);
        }
        if (removeFeedReceiver != null) {
            unregisterReceiver(removeFeedReceiver);
        }
        FeedManager.INSTANCE.removeListener(feedListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    private Comment buildComment(String content, String photoPath) {
        // Builds a local comment from the signed-in user's profile, with a random UUID as id, IDLE
        // status and a "yyyy-MM-dd HH:mm:ss" local timestamp.
        Comment comment = new Comment();

        User user = new User();
        user.setId(LoginUtils.getUserId(this));
        user.setUserName(LoginUtils.getUserName(this));
        user.setSignature(LoginUtils.getSignature(this));
        user.setAvatarUrl(LoginUtils.getAvatarUrl(this));
        user.setNickname(LoginUtils.getNickname(this));

        if (!TextUtils.isEmpty(photoPath)) {
            comment.setPhotoPath(photoPath);
        }

        comment.setUser(user);
        comment.setContent(content);
        comment.setStatus(Comment.CommentStatus.IDLE);

        comment.setId(UUID.randomUUID().toString());
        comment.setFeedId(feedId);
        comment.setReplyId(replyId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new java.util.Date(System.currentTimeMillis()));
        comment.setTime(date);
        // The reply target is used up here, so a second comment built straight after goes to the
        // feed unless replyId is set again.
        replyId = null;
        return comment;
    }

    public final void deleteComment(Comment comment) {
        // DONE comments are deleted on the server. FAILED comments exist only locally, so they are
        // removed here and the total is lowered with a floor of 0 (a total of 0 stays 0 instead of
        // becoming -1).
        switch (comment.getStatus()) {
            case DONE:
                commentController.deleteComment(comment, deleteCommentCallback);
                break;
            case FAILED:
                commentController.removeComment(comment.getId());
                ToastUtil.show(R.string.delete_comment_succ);
                int count = commentController.getCommentCount() - 1;
                if (count < 0) {
                    count = 0;
                }
                // The total in FeedManager's copy of the feed is lowered as well.
                commentController.setCommentCount(count);

                // 更新feed中评论数量
                FeedManager.INSTANCE.decreaseCommentCount(feedId);

                break;
            default:
                break;
        }

        detailAdapter.refresh();
    }

    private void loadFeedDetail() {
        // Review mode skips the favor icon, the recommended users and the comment load.
        if (!isReviewAction()) {
            if (feed != null && commentEditor != null) {
                commentEditor.setFavorite(feed.isFavorited());
            }
            if (recommend) {
                ServiceManager.INSTANCE.requestRecommendFeedUsers(this, feedId, "get_recommend_feed_users",
                        requestListener);
            }

            refreshComments();
        }
    }

    // 刷新评论列表
    private void refreshComments() {
        // Visitors never load comments. If a load is already running, only the pull spinner is
        // stopped and no second request starts.
        DebugLog.v("comment_debug", "refreshComments");
        if (LoginUtils.isVisitor(XApplication.getContext())) {
            return;
        }
        if (!this.commentController.isLoading()) {
            DebugLog.d(TAG, "commentController refresh");
            commentController.refresh();
        } else {
            listView.onRefreshComplete();
        }
    }

    public final void refreshDetailView() {
        detailAdapter.refresh();
    }

    private boolean isAdapterEmpty() {
        // A null adapter counts as empty.
        return detailAdapter == null || detailAdapter.isEmpty();
    }

    private boolean isReviewAction() {
        return "show_review".equals(action);
    }

    /**
     * One callback serves all three requests; the request-code string given when each request was
     * made selects the branch.
     */
    private RequestCallback requestListener = new RequestCallback() {

        @Override
        public void onStart(String c) {
        }

        @Override
        public void onError(RequestException e, String requestCode) {
            DebugLog.v("feed_debug",
                    "onError exception:" + e.getMessage() + " | code:" + e.getCode());

            if (requestCode.equals("getFeedDetail")) {
                // Any transport error on the detail posts an empty code, which the handler treats
                // as a generic network error.
                handler.obtainMessage(MESSAGE_DETAIL_ERROR, "").sendToTarget();
            } else if (requestCode.equals("request_favor_list")) {
                DebugLog.i("feed_debug", "feeddetailFavorite onError");
                // A failed favor list request falls back to the favor data stored in the database,
                // if there is any.
                Feed feedtemp = FeedDbHelper.queryFeed(FeedDetailActivity.this, feedId);
                if (feedtemp != null) {
                    feed.setFavoriteCount(feedtemp.getFavoriteCount());
                    feed.setFavorUsers(feedtemp.getFavorUsers());
                    handler.sendEmptyMessage(MESSAGE_UPDATE_FAVORITE);


                }
            } else if (requestCode.equals("get_recommend_feed_users")) {
                handler.obtainMessage(MESSAGE_GET_FEED_USERS_ERROR, "").sendToTarget();
            }
        }

        @Override
        public void onComplete(String response, String requestCode) {
            DebugLog.v("feed_debug", "onComplete->" + response + ";requestCode-->" + requestCode);

            // 获取图片详情
            if (requestCode.equals("getFeedDetail")) {
                FeedDetailResponse res = new FeedDetailResponse();
                res.parse(response);
                // A result code of 1 means success. An existing feed is updated in place, so the
                // adapter keeps the same object; otherwise the new feed is adopted. FeedManager is
                // updated either way.
                if (res.getResultCode() == 1) {
                    Feed newFeed = res.getFeed();
                    if (FeedDetailActivity.this.feed != null) {
                        FeedDetailActivity.this.feed.updateFrom(newFeed);
                    } else {
                        FeedDetailActivity.this.feed = newFeed;
                    }
                    handler.obtainMessage(MESSAGE_DETAIL, null).sendToTarget();
                    FeedManager feedManager = FeedManager.INSTANCE;
                    FeedManager.updateFeed(FeedDetailActivity.this.feed);
                } else {
                    handler.obtainMessage(MESSAGE_DETAIL_ERROR, res.getErrorCode()).sendToTarget();
                }

                // 获取点赞列表
            } else if (requestCode.equals("request_favor_list")) {
                DebugLog.i("feed_debug", "feeddetailFavorite->" +response);

                JsonBaseParser res = new UserListParser();
                res.onRawResponse(response);
                // At most the first 15 favor users are kept and stored, while the count stays the
                // server total. Example: 20 users are stored as 15 with a count of 20.
                if (res.getErrorCode() == 1) {
                    if (res.getParsedResult() != null) {
                        Map<String, Object> map = (Map<String, Object>) res.getParsedResult();
                        List<User> users1 = (List<User>) map.get("favorites");
                        int totalFavorite = (Integer) map.get("totalFavorite");
                        if (users1 != null) {
                            feed.setFavoriteCount(totalFavorite);
                            if (users1.size() > 15) {
                                List<User> users2 = new ArrayList<User>();
                                for (int i = 0; i < 15; i++) {
                                    users2.add(users1.get(i));
                                }
                                feed.setFavorUsers(User.serializeList(users2));
                                FeedDbHelper.saveFavorUsers(FeedDetailActivity.this, feedId, users2,
                                        totalFavorite);
                            } else {
                                feed.setFavorUsers(User.serializeList(users1));
                                FeedDbHelper.saveFavorUsers(FeedDetailActivity.this, feedId, users1,
                                        totalFavorite);
                            }
                            handler.sendEmptyMessage(MESSAGE_UPDATE_FAVORITE);
                        }
                    }

                } else {
                    // A non-success favor response uses the same database fallback as a transport
                    // error.
                    Feed feedtemp = FeedDbHelper.queryFeed(FeedDetailActivity.this, feedId);
                    if (feedtemp != null) {
                        feed.setFavoriteCount(feedtemp.getFavoriteCount());
                        feed.setFavorUsers(feedtemp.getFavorUsers());
                        handler.sendEmptyMessage(MESSAGE_UPDATE_FAVORITE);


                    }
                }

                // 获取推荐用户
            } else if (requestCode.equals("get_recommend_feed_users")) {
                RecommendUsersResponse2 res = new RecommendUsersResponse2();
                res.parse(response);
                // A result code of 1 posts the users to replace favorUsers; a failure posts the
                // error code.
                if (res.getResultCode() == 1) {
                   // 有推荐用户
                    handler.obtainMessage(MESSAGE_UPDATE_FAVOR_LIST, res.getUsers()).sendToTarget();
                } else {
                   // 失败
                    handler.obtainMessage(MESSAGE_GET_FEED_USERS_ERROR, res.getErrorCode()).sendToTarget();
                }
            }
        }
    };

    @Override
    protected void onTitleDoubleClick() {
        // A double tap on the title scrolls the list back to the top.
        listView.scrollToTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // An ACTION_DOWN whose raw y falls outside the comment editor resets an empty input's hint
        // and is consumed, so the touch does not reach the views under it; other events pass
        // through.
        boolean consume = false;
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float y = event.getRawY();

                if (commentEditor.isOutside(getWindow(), y)) {
                    String words = XApplication.getXResource()
                            .getString(R.string.comment_som_words);
                    fillCommentInput(words);
                    consume = true;
                }
                break;

            default:
                break;
        }
        if (consume) {
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * 切换图片的点赞状态
     */
    private synchronized void toggleFavorite() {
        // Visitors go to login and an offline tap only shows a toast; in both cases the favor
        // state is unchanged.
        if (LoginUtils.isVisitor(getApplicationContext())) {
            AppUtils.startLogin(this);
        } else if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.show(R.string.network_error);
        } else {
            // The state is flipped and the UI updated first, then FeedFavorAction carries out the
            // request with the same feed object.
            feed.setFavorited(!feed.isFavorited());
            updateFavorState(feed.isFavorited());
            FeedFavorAction action = new FeedFavorAction(this, feed);
            action.execute();
        }
    }

    /**
     * 无论本地，还是自己刚刚点赞
     */
    private synchronized void updateFavorState(final boolean isFavorite) {
        // Brings the feed's favor list and count in line with isFavorite for the current user:
        // added at the front with count + 1 when favoring and absent, removed with count - 1 when
        // unfavoring and present, otherwise unchanged.
        boolean isin = false;

        User self = new User();
        self.setId(LoginUtils.getUserId(this));
        self.setAvatarUrl(LoginUtils.getAvatarUrl(this));
        self.setNickname(LoginUtils.getNickname(this));

        List<User> favors = User.parseList(feed.getFavorUsers());
        DebugLog.d(TAG, "favors count:" + favors.size());

        for (User user : favors) {
            if (user.getId().equals(self.getId())) {
                isin = true;
            }
        }
        if (isFavorite) {
            if (!isin) {
                favors.add(0, self);
                feed.setFavorUsers(User.serializeList(favors));
                feed.setFavoriteCount(feed.getFavoriteCount() + 1);
            }
        } else {
            if (isin) {
                favors.remove(self);
                feed.setFavorUsers(User.serializeList(favors));
                feed.setFavoriteCount(feed.getFavoriteCount() - 1);
            }
        }

        if (feed != null && commentEditor != null) {
            commentEditor.setFavorite(feed.isFavorited());
        }

        // The favor row sits at position photos + 1 among the non-header rows. Example: 3 photos,
        // first visible position 0 and 1 header give child index 4 - (0 - 1) = 5.
        int firstVisibleIndex = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();

       int tagViewIndex = feed.getPhotos().size() + 1;

        View tagView = listView.getChildAt(tagViewIndex - firstVisibleIndex);
        detailAdapter.updateFavorView(tagView);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open input and resets the hint; a later press leaves
        // the screen.
        if (commentEditor.isInputShowing()) {
            DebugLog.d(TAG, "debug onBackPressed ");
            commentEditor.hideInput();
            String words = XApplication.getXResource().getString(R.string.comment_som_words);
            fillCommentInput(words);
        } else {
            // Before finishing, a third-party launch opens the main tabs, and a splash launch
            // opens the tabs or the login screen depending on whether an account exists.
            if ("cn.dradaria.neoshare.start_FROM_THIRD".equals(action)) {
                Intent tabsActivityIntent = new Intent(this, FragmentTabsActivity.class);
                startActivity(tabsActivityIntent);

            }else if(fromSplash) {
                if (LoginUtils.hasAccount(this)) {
                    Intent tabsActivityIntent = new Intent(this, FragmentTabsActivity.class);
                    startActivity(tabsActivityIntent);
                } else {
                    Intent loginActivityIntent = new Intent(this, NubiaLoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result cancels the pending scroll-to-comments for at-me launches.
        atMe = false;

        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 1: {

                    // The comment text, photo path and reply target all come from the returned
                    // Intent, then the comment is built and sent with the input cleared.
                    String content = data.getStringExtra("content");
                    String photoPath = data.getStringExtra("edit_photo_path");

                    replyId = data.getStringExtra("replyId");
                    Comment comment = buildComment(content, photoPath);
                    sendComment(comment, true);
                    commentEditor.clearInput();

                    break;
                }
                case 2: {
                    // 选中某人后处理,现在只取人名
                    String nickName = "";

                    // A leading space is added when the input already ends with "@". Example: with
                    // input "hi @" and nickname bob the text " @bob " is inserted.
                    if (!TextUtils.isEmpty(commentEditor.getInputText()) && commentEditor.getInputText().endsWith("@")) {
                        nickName = " @" + data.getStringExtra("nickName") + " ";
                    } else {
                        nickName = "@" + data.getStringExtra("nickName") + " ";
                    }

                    // The name goes in at the cursor when the editor reports one, and at the end
                    // otherwise.
                    int index = commentEditor.getSelectionIndex();
                    if (index >= 0) {
                        commentEditor.insertText(index, nickName);
                    } else {
                        commentEditor.appendText(nickName);
                    }
                    break;
                }

                case 1000:
                    // A returned delete flag shows the not-exist message; any other RESULT_OK for
                    // this code closes the screen.
                    if (data != null && data.getBooleanExtra("delete", false)) {
                        showNotExist();
                    } else {
                        finish();
                    }
                    break;

                case 32973:
                    // This request code is passed on to LoginManager and, when a Weibo SSO handler
                    // exists, to its authorize callback.
                    LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                    if (WeiboAuthManager.getInstance() != null && WeiboAuthManager.getInstance().getSsoHandler() != null) {
                        WeiboAuthManager.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode,
                                data);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
