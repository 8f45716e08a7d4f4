/*
 * Shows one album's detail screen: a collapsing header over a list of the album's items followed
 * by its comments, with an editor for writing, replying to and retrying comments, plus liking
 * items and sharing. onCreate reads the album id from the intent, wires the views and starts
 * loadAlbumDetail, either directly or after the circle service reports success when login is
 * needed. Every service request goes through the single requestCallback, which tells replies apart
 * by request key and turns each one into a numbered Message. The handler then updates the shared
 * album object and comments list and refreshes the adapter. A successful detail load triggers the
 * first comment page, later pages use the adapter's last comment id as a cursor, and sent comments
 * are matched back to their list entry by the content carried after a comma in the request key.
 */
package cn.dradaria.neoshare.album;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.AddCommentResponse;
import cn.dradaria.neoshare.album.model.AlbumDetailResponse;
import cn.dradaria.neoshare.album.model.AlbumItem;
import cn.dradaria.neoshare.album.model.AlbumLikeItem;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.CommentEntry;
import cn.dradaria.neoshare.album.model.CommentsResponse;
import cn.dradaria.neoshare.album.model.LoadState;
import cn.dradaria.neoshare.comment.DeleteCommentTask;
import cn.dradaria.neoshare.comment.callback.RequestCallback;
import cn.dradaria.neoshare.comment.callback.TaskError;
import cn.dradaria.neoshare.data.FeedLikeService;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.discovery.model.CommentUser;
import cn.dradaria.neoshare.discovery.view.ShareDialog;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.request.FeedLikeRequest;
import cn.dradaria.neoshare.feed.request.FeedUpdateListener;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.CircleServiceCallback;
import cn.dradaria.neoshare.service.callback.ContestServiceListener;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.share.SelectAtPersonActivity;
import cn.dradaria.neoshare.stats.AlbumStatistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.LogUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.utils.SmileyTextUtil;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.WindowStyler;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.scrolllayout.ScrollHelper;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * album 详情页
 * 
 * @see AlbumDetailActivity#onCreate(Bundle)
 */
public class AlbumDetailActivity extends AbstractActivity implements
        AdapterView.OnItemLongClickListener, ScrollHelper.ScrollableChild {


    static final String TAG = AlbumDetailActivity.class
            .getSimpleName();
    /**
     * Loads a feed by id in toggleLike before the like request is built from it.
     */
    private FeedLikeService dataRequester;
    // Layout
    protected ScrollableLayout scrollLayout;
    PullToRefreshListView listView;
    /**
     * Holds the same album object and comments list as this activity, so both are changed in place
     * and followed by notifyDataSetChanged rather than handed over again.
     */
    AlbumDetailAdapter adapter;
    CommentEditor commentEditor;
    AlbumDetailHeadView headView;
    /**
     * Bar above the header; the scroll listener turns its background white once the header has
     * scrolled fully away.
     */
    View topFloatBar;
    ImageView backButton;
    TextView titleView;
    ImageView shareButton;
    LoadingView loadingView;

    /**
     * Subtracted from the header height to get the scroll range in showAlbumDetail; stays zero
     * when the window is not immersive.
     */
    private int statusBarHeight;

    // Request
    private String albumDetailRequestKey = "request_album_detail";
    /**
     * These keys name each request kind; requestCallback compares the part of the returned key
     * before any comma against them to choose a handler message. The add-comment key also gets the
     * comment content appended after a comma.
     */
    private String commentRefreshRequestKey = "request_comment_refresh";
    private String commentLoadMoreRequestKey = "request_comment_load_more";
    private String addCommentRequestKey = "request_add_album_comment";
    private String commentCountRequestKey = "request_comment_count";

    /**
     * Read from the intent in onCreate; -1 means the int extra was missing or not an int, so a
     * string extra is tried instead.
     */
    private int albumId;
    // Data
    private int pageSize = 10;
    /**
     * Filled in place by showAlbumDetail; the adapter gets this same instance in onCreate, and its
     * load state drives the loading and failed rows of the comment area.
     */
    Album album = new Album();
    private LoadState loadState;
    /**
     * Id of the comment being replied to, set by a comment tap or by the intent; buildComment
     * copies it into the next comment and then clears it.
     */
    private String replyId = null;
    private String replyUserName = null;
    /**
     * Intent action; the addcomment action makes each successful comment refresh open the editor
     * as a reply through applyReplyState.
     */
    private String action = null;

    /**
     * Newest first for local sends: sendComment inserts at index 0, while fetched pages are
     * appended after the existing entries.
     */
    List<CommentEntry> comments = new ArrayList<CommentEntry>();
    private boolean fromAllPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The check below skips all setup when the base class has already started finishing the
        // activity.
        super.onCreate(savedInstanceState, false);
        if (!isFinishing()) {
            setContentView(R.layout.album_detail_activity);
            WindowStyler.apply(this);
            // Translucent bars and a transparent status bar let the header run under the system
            // bars.
            this.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            this.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            setStatusBarColor(Color.TRANSPARENT);
            dataRequester = new FeedLikeService(this);
            // get id/extras from intent
            Intent intent = getIntent();
            // getIntExtra returns the default -1 when the id was put as a string, so the string
            // form is parsed next.
            albumId = intent.getIntExtra("neo_album_id", -1);
            fromAllPage = intent.getBooleanExtra(
                    "neo_album_from_all_page",
                    false);

            action = intent.getAction();
            if ("cn.dradaria.neoshare.addcomment".equals(action)) {
                replyId = intent.getStringExtra("replyId");
                replyUserName = intent.getStringExtra("replyusername");
            }
            if (albumId == -1) {
                String app_albumId = getIntent().getStringExtra("neo_album_id");
                try {
                    // A missing string extra gives null, which parseInt also rejects with
                    // NumberFormatException; the error is shown and setup stops here, before the
                    // editor and list are wired.
                    albumId = Integer.parseInt(app_albumId);
                } catch (NumberFormatException e) {
                    // view
                    loadingView = (LoadingView) this
                            .findViewById(R.id.full_loading_view);
                    loadingView.showError(R.string.param_error);
                    return;
                }
            }
            // In immersive mode the view under the status bar is resized and the real status bar
            // height is kept for the scroll range math.
            if(CommonUtils.isImmersive()) {
                View immersiveView = findViewById(R.id.immersive_status_bar);
                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) immersiveView.getLayoutParams();
                layoutParams.height = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_370);
                immersiveView.setLayoutParams(layoutParams);

                statusBarHeight = XApplication.getStatusBarHeight();
            } else {
                statusBarHeight = 0;
            }

            // view
            commentEditor = (CommentEditor) this
                    .findViewById(R.id.album_detail_commentEdit);
            commentEditor.setCommentSubmitListener(editorListener);
            commentEditor.setAtPersonListener(atPersonListener);
            commentEditor.prepare();
            commentEditor.reset();
            commentEditor.hideInput();
            commentEditor.measure(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The editor's measured height becomes the bottom margin of the scrolling layout, so
            // the last list rows are not hidden behind the editor.
            int height = commentEditor.getMeasuredHeight();
            LogUtils.log(TAG, "input height: " + height);
            scrollLayout = (ScrollableLayout) this
                    .findViewById(R.id.scrollable_layout);
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) scrollLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, height);
            scrollLayout.setLayoutParams(layoutParams);
            headView = (AlbumDetailHeadView) this
                    .findViewById(R.id.album_detail_headView);
            headView.setHostActivity(this, fromAllPage);
            backButton = (ImageView)findViewById(R.id.iv_action_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back icon first closes an open keyboard and restores the hint, and only
                    // finishes the activity when no input is shown, the same as onBackPressed.
                    if (commentEditor != null && commentEditor.isInputShown()) {
                        commentEditor.hideInput();
                        showCommentHint(XApplication.getXResource().getString(
                                R.string.comment_som_words));
                        return;
                    }
                    finish();
                }
            });
            titleView = (TextView)findViewById(R.id.tv_actionbar_name);
            // Alpha 0 hides the title until the header scrolls; the scroll listener fades it in
            // with the same RGB values.
            titleView.setTextColor(Color.argb(0, 26,9,9));
            shareButton = (ImageView)findViewById(R.id.iv_action_share);

            topFloatBar = findViewById(R.id.top_float_bar);
            // The bar grows by the status bar height and is padded down by it, so its icons sit
            // below the status bar.
            if(CommonUtils.isImmersive()) {
                FrameLayout.LayoutParams topFloatBarParam =
                        (FrameLayout.LayoutParams)topFloatBar.getLayoutParams();
                topFloatBarParam.height += XApplication.getStatusBarHeight();
                topFloatBar.setLayoutParams(topFloatBarParam);
                topFloatBar.setPadding(0, XApplication.getStatusBarHeight(), 0, 0);
            }

            listView = (PullToRefreshListView) this
                    .findViewById(R.id.album_detail_listView);
            listView.setOnItemLongClickListener(this);
            listView.setOnItemClickListener(itemClickListener);
            // Pulling from the end loads the next comment page; onRefresh reloads the whole
            // detail, whose handler case also completes the refresh.
            listView.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {

                @Override
                public void onRefresh() {
                    loadAlbumDetail();
                }

                @Override
                public void onLoadMore() {
                    loadComments(false);
                }
            });
            // Paging stays off until showAlbumDetail learns the album has comments.
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            loadState = album.getLoadState();
            adapter = new AlbumDetailAdapter(this, album, comments,
                    likeListener);
            adapter.setOnCommentClickListener(commentClickListener);
            listView.setAdapter(adapter);
            loadingView = (LoadingView) this
                    .findViewById(R.id.full_loading_view);
            // Retry shows the spinner again and repeats the detail request; handler case 1 then
            // hides it or case 2 shows a new error.
            loadingView.setOnRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    loadingView.showLoading();
                    loadAlbumDetail();
                }
            });
            // Registered so like results sent through FeedDispatcher reach feedListener; onDestroy
            // unregisters it.
            FeedDispatcher.INSTANCE.register(feedListener);
            // show loading & load data

            loadingView.showLoading();
            // When login is needed the detail load waits for the circle service to report success;
            // an error from it shows the loading view's error state instead.
            if (LoginHelper.needLogin(XApplication.getContext())) {
                ContestServiceListener mContestServiceListener = new ContestServiceListener() {
                    @Override
                    public void onSuccess() {
                        loadAlbumDetail();
                    }

                    @Override
                    public void onError() {
                        loadingView.showError();
                    }
                };
                CircleService.INSTANCE
                        .addServiceListener(mContestServiceListener);
            } else {
                loadAlbumDetail();
            }
            AlbumStatistics.albumDetail.onShow();
        }
    }

    @Override
    public final View getScrollableView() {
        return listView;
    }

    /**
     * 事件分发
     * 
     * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {

            // A touch going down outside the editor, as judged by isOutside, restores the hint and
            // is consumed, so it does not reach the views below.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final float y = event.getRawY();
                if (commentEditor != null && commentEditor.isOutside(y)) {
                    showCommentHint(XApplication.getXResource().getString(
                            R.string.comment_som_words));
                    return true;
                }
                break;
            }
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // An open keyboard is closed first; the activity is only left on a back press with no
        // input shown.
        if (commentEditor != null && commentEditor.isInputShown()) {
            AppLog.log(TAG, "debug onBackPressed ");
            commentEditor.hideInput();
            showCommentHint(XApplication.getXResource().getString(
                    R.string.comment_som_words));
            return;
        }
        super.onBackPressed();
    }

    /**
     * Replaces the hint only when the editor is empty, so a typed draft is kept; otherwise it just
     * logs.
     */
    final void showCommentHint(String hint) {
        Editable etext = commentEditor.getEditText()
                .getText();
        if (TextUtils.isEmpty(etext.toString())) {
            commentEditor.setHint(hint);
            commentEditor.setInputText("");
        } else {
            AppLog.d("comment", "is not empty");
        }

    }

    /**
     * 发送信息<br/>
     */
    private CommentEditor.CommentSubmitListener editorListener = new CommentEditor.CommentSubmitListener() {

        @Override
        public void onSubmit(String content) {
            AlbumStatistics.albumDetail.onClick();
            // Checks run in order network, then login; a failure of either returns early and
            // leaves the editor text in place.
            if (!CommonUtils.isNetworkConnected(getContext())) {
                ToastUtil.show(getResources().getString(
                        R.string.detail_network_error));
                return;
            }
            if (LoginHelper.needLogin(getApplicationContext())) {
                // 未登录
                CommonUtils.gotoLogin(AlbumDetailActivity.this);
                return;
            }
            // The content is encoded here; buildComment stores it as given.
            content = SmileyTextUtil.encode(content);
            // Built after encoding, so the stored content, which later also serves as the request
            // tag, is the encoded form.
            CommentEntry entry = buildComment(content);
            // true means the editor is cleared and the entry is inserted at the top of the list
            // before sending.
            sendComment(entry, true);
        }

        @Override
        public void onCancel() {

        }
    };

    /** 打开通讯录 */
    private CommentEditor.AtPersonListener atPersonListener = new CommentEditor.AtPersonListener() {

        @Override
        public void onAtPersonClick() {
            // Picking a person needs login; otherwise the login screen opens instead.
            if (LoginHelper.needLogin(getApplicationContext())) {
                CommonUtils.gotoLogin(AlbumDetailActivity.this);
                return;
            }
            Intent intent = new Intent();
            intent.setClass(AlbumDetailActivity.this,
                    SelectAtPersonActivity.class);
            // The cursor index is passed along so case 16 of onActivityResult can insert the
            // chosen name at that spot.
            intent.putExtra("index", commentEditor.getSelectionIndex());
            // request code 16: pick a person to mention
            startActivityForResult(intent, 16);
        }

    };

    /**
     * Returns true and opens login when the user must log in first; callers go on only on false.
     */
    private boolean showLoginIfNeeded() {
        boolean needLogin = LoginHelper.needLogin(XApplication
                .getContext());
        if (needLogin) {
            CommonUtils.gotoLogin(this);
        }
        return needLogin;
    }

    AlbumDetailAdapter.OnLikeListener likeListener = new AlbumDetailAdapter.OnLikeListener() {

        @Override
        public void onLikeClick(final AlbumLikeItem item) {
            toggleLike(item);
        }
    };

    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The status icon of a comment carries its entry as the view tag; tapping it resends
            // only a failed entry, without adding it to the list again.
            switch (v.getId()) {
                case R.id.comm_status:
                    CommentEntry entry = (CommentEntry) v.getTag();
                    if (entry.getSendState() == CommentEntry.SendState.FAILED) {
                        sendComment(entry, false);
                    }
                    break;
                // The comment load failure row retries both the comment count and the first page.
                case R.id.comment_load_fail:
                    requestCommentCount();
                    loadComments(true);
                    break;
                default :
                    break;
            }
            
        }
        
    };

    private FeedUpdateListener feedListener = new FeedUpdateListener() {
        @Override
        public void onFeedUpdated(int msgCode, Feed feed) {
            AppLog.e(TAG, "type:" + msgCode + " feed:" + feed.toString());
            switch (msgCode) {
                // Only code 0 is handled: the like item whose feed id matches is moved by one in
                // the direction of feed.isPinned. The loop does not stop at a match, so the last
                // matching item is used. Example: count 3 with pinned true becomes 4; count 0 with
                // pinned false gives -1, stored as 0.
                case 0:
                    List<AlbumItem> items = album.getItems();
                    AlbumLikeItem likeItem = null;
                    for (int i = 0; i < items.size(); i++) {
                        AlbumItem item = items.get(i);
                        if(item instanceof AlbumLikeItem) {
                            if(((AlbumLikeItem) item).getFeedId() ==Integer.parseInt(feed.getFeedId())) {
                                likeItem = (AlbumLikeItem)item;
                            }
                        }
                    }
                    if(likeItem != null ) {
                        int likeCount = likeItem.getLikeCount();
                        boolean isLike = feed.isPinned();
                        if (isLike) {
                            likeCount++;
                        } else {
                            likeCount--;
                        }
                        likeItem.setLiked(isLike);
                        likeItem.setLikeCount(likeCount>0?likeCount:0);
                        adapter.notifyDataSetChanged();
                    }
                default:
                    break;
            }
        }

    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // get position after header view
            position = position - listView.getHeaderViewsCount();
            // Positions are first shifted past the list headers; album items come first, then
            // comments. Example: one header and three items, a tap at position 5 becomes 4, then
            // comment index 1. Taps on album items do nothing here.
            if (position >= album.getItems().size()) {
                position = position - album.getItems().size();
                if (position >= 0 && position <= comments.size() - 1) {
                    onCommentItemClick(position);
                }
            }
        }
    };

    private void onCommentItemClick(int position) {
        CommentEntry comment = comments.get(position);
        // A login screen is opened but the method goes on; the reply input is only shown if login
        // is no longer needed at the second check.
        if (LoginHelper.needLogin(getContext())) {
            CommonUtils.gotoLogin(this);
        }
        String curUserId = LoginHelper
                .getUserId(getContext());
        String userId = String.valueOf(comment.getUser().getUserId());
        switch (comment.getSendState()) {
        case IDLE:
        case DONE:
            // reply others
            if (!curUserId.equals(userId)) {
                // Only comments by other users become reply targets; tapping one's own comment
                // changes nothing.
                String nickName = getString(R.string.str_comment_reply,
                        comment.getUser().getNickName());
                // Stored so buildComment turns the next submitted comment into a reply to this
                // one.
                this.replyId = String.valueOf(comment.getCommentId());
                commentEditor.clearText();
                commentEditor.setHint(nickName + " ");
                if (LoginHelper.needLogin(getContext())) {
                    CommonUtils.gotoLogin(this);
                } else {
                    commentEditor.showInput();
                }
            }
            break;
        // Failed or sending comments cannot be replied to; a failed one is retried from its status
        // icon instead.
        case FAILED:
        case SENDING:
        default:
            break;
        }
    }

    /**
     * Handles every service reply for this screen; it parses each response and forwards the result
     * as a handler message, with the add-comment error toasts shown directly.
     */
    CircleServiceCallback requestCallback = new CircleServiceCallback() {

        @Override
        public void onComplete(String response, String requestKey) {
            // parse the requestKey
            // add or reply a comment
            AppLog.e(TAG, "onComplete:" + requestKey + "  " + response);
            String tag = null;
            // A key with a comma carries a tag after it, taken as the text between the first and
            // any second comma. split drops trailing empty strings, so a key ending in a comma, as
            // with empty content, yields one element and the reply is dropped in the catch.
            if (requestKey.contains(",")) {
                String[] keys = requestKey.split(",");
                requestKey = keys[0];
                try {
                    tag = keys[1];
                } catch (Exception e) {
                    return;
                }
            }
            // Code 1 sends what 1 with the parsed Album; any other code sends what 2 with the
            // error code string.
            if (albumDetailRequestKey.equals(requestKey)) {
                AlbumDetailResponse detailResp = new AlbumDetailResponse();
                detailResp.parse(response);
                int code = detailResp.getCode();
                AppLog.e(TAG, "getDetailSuccess    size:"+detailResp.getAlbum().getItems().size());
                if (1 == code) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = detailResp.getAlbum();
                    msg.sendToTarget();
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = detailResp.getErrorCode();
                    msg.sendToTarget();
                }
            } else if (commentRefreshRequestKey.equals(requestKey)) {
                // Refresh and load-more replies map to what 3/4 and 5/6; on success obj holds the
                // parsed comment list.
                CommentsResponse resp = new CommentsResponse();
                resp.parse(response);
                int code = resp.getCode();
                Message msg = handler.obtainMessage();
                if (1 == code) {
                    msg.what = 3;
                    msg.obj = resp.getComments();
                } else {
                    msg.what = 4;
                }
                msg.sendToTarget();
            } else if (commentLoadMoreRequestKey.equals(requestKey)) {
                CommentsResponse resp = new CommentsResponse();
                resp.parse(response);
                int code = resp.getCode();
                Message msg = handler.obtainMessage();
                if (1 == code) {
                    msg.what = 5;
                    msg.obj = resp.getComments();
                } else {
                    msg.what = 6;
                }
                msg.sendToTarget();
            } else if (addCommentRequestKey.equals(requestKey)) {
                LogUtils.log(TAG, "request add comment");
                AddCommentResponse resp = new AddCommentResponse();
                resp.parse(response);
                int code = resp.getCode();
                Message msg = handler.obtainMessage();
                // What 7 or 8 carries the tag, which is the sent comment's content, as obj and the
                // new comment id as arg1; the handler finds the entry by that content.
                if (1 == code) {
                    msg.what = 7;
                } else {
                    msg.what = 8;
                }
                if ("2012".equals(resp.getErrorCode())) {
                    ToastUtil.show(resp.getErrorMessage());
                }
                showAddCommentError(resp.getErrorCode());
                if (!TextUtils.isEmpty(tag)) {
                    msg.obj = tag;
                }
                msg.arg1 = resp.getCommentId();
                msg.sendToTarget();
            } else if(commentCountRequestKey.equals(requestKey)) {
                AddCommentResponse resp = new AddCommentResponse();
                resp.parse(response);
                int code = resp.getCode();
                Message msg = handler.obtainMessage();
                if (1 == code) {
                    msg.what = 9;
                    msg.arg1 = resp.getCommentId();
                    msg.sendToTarget();
                } else {
                    AppLog.e(TAG, "Get album comment count failed");
                }
            }
        }

        @Override
        public void onError(ServiceError errorResponse, String requestKey) {
            String tag = null;
            if (requestKey.contains(",")) {
                String[] keys = requestKey.split(",");
                requestKey = keys[0];
                try {
                    tag = keys[1];
                } catch (Exception e) {
                    return;
                }
            }
            // Errors send each kind's failure code without a payload, so case 2 sees a null error
            // code and picks a network message.
            if (albumDetailRequestKey.equals(requestKey)) {
                handler.sendEmptyMessage(2);
            } else if (commentRefreshRequestKey.equals(requestKey)) {
                // pulltorefreshlistview onRefreshCompleted Called in handler
                handler.sendEmptyMessage(4);
            } else if (commentLoadMoreRequestKey.equals(requestKey)) {
                // pulltorefreshlistview onRefreshCompleted Called in handler
                handler.sendEmptyMessage(6);
            } else if (addCommentRequestKey.equals(requestKey)) {
                // A failed add still carries the tag, so the matching entry can be marked failed.
                Message msg = handler.obtainMessage();
                msg.what = 8;
                if (!TextUtils.isEmpty(tag)) {
                    msg.obj = tag;
                }
                msg.sendToTarget();
            }
        }
    };

    /**
     * Each of four error codes shows its own blacklist message; any other code shows nothing.
     */
    private static void showAddCommentError(String errorCode) {
        if ("7103".equals(errorCode)) {
            ToastUtil.show(R.string.user_in_me_blacklist_at);
        } else if ("7104".equals(errorCode)) {
            ToastUtil.show(R.string.me_in_user_blacklist_at);
        } else if ("7101".equals(errorCode)) {
            ToastUtil.show(R.string.user_in_me_blacklist_comment);
        } else if ("7102".equals(errorCode)) {
            ToastUtil.show(R.string.me_in_user_blacklist_comment);
        }
    }

    /**
     * Built when the activity object is created, so it runs on that thread's looper and all list
     * and view updates below happen there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                listView.onRefreshComplete();
                showAlbumDetail((Album) msg.obj);
                break;
            case 2:
                String errMsg = (String) msg.obj;
                // Skipped when the loading view is already hidden, so a failed pull refresh after
                // content is shown leaves the page as it is.
                if (!loadingView.isShown()) {
                    // loading view已经不显示了, 就不用提示了.
                    break;
                }
                // This code shows the album-not-exist message; otherwise the text depends on
                // whether a network is available.
                if ("900017".equals(errMsg)) {
                    loadingView.showError(R.string.album_not_exist);
                } else if (!NetworkUtils.isAvailable()) {
                    loadingView.showError(R.string.network_error);
                } else {
                    loadingView.showError(R.string.detail_network_error);
                }
                break;
            case 3:
                // Opens the reply input from the intent before the new page is shown; it runs on
                // every successful refresh.
                applyReplyState();
                // refresh comments as new list
                showComments((List<CommentEntry>) msg.obj, true);
                break;
            case 4:
                // The failed row is shown only when the list is empty and not already failed;
                // existing comments stay visible after a refresh failure.
                listView.onRefreshComplete();
                // show refresh fail
                if (comments.size() == 0 && loadState.getStatus() != LoadState.Status.FAILED) {
                    loadState.setStatus(LoadState.Status.FAILED);
                    adapter.notifyDataSetChanged();
                }
                break;
            // Pages loaded by pull from the end are appended after the current comments.
            case 5:
                // refresh comments as old list
                showComments((List<CommentEntry>) msg.obj, false);
                break;
            case 6:
                listView.onRefreshComplete();
                break;
            // Marks the matched entry done with its server id and raises the local comment count
            // by one instead of fetching it again.
            case 7:
                String entryId = (String) msg.obj;
                int commentId = msg.arg1;
                CommentEntry entry = findCommentById(entryId);
                if (entry != null) {
                    entry.setCommentId(commentId);
                    entry.setSendState(CommentEntry.SendState.DONE);
                    album.setCommentCount(album.getCommentCount() + 1);
                    album.notifyCommentCountChanged();
                    adapter.notifyDataSetChanged();
                }
                break;
            // Marks the matched entry failed, so its status icon offers a resend through
            // commentClickListener.
            case 8:
                entryId = (String) msg.obj;
                entry = findCommentById(entryId);
                if (entry != null) {
                    entry.setSendState(CommentEntry.SendState.FAILED);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 9:
                // The fetched count replaces the local one and listeners of the album are told.
                int commentCount = msg.arg1;
                album.setCommentCount(commentCount);
                album.notifyCommentCountChanged();
                break;
            default:
                break;
            }
        };
    };

    private void showAlbumDetail(Album albumDetail) {
        // A null album from the message leaves the screen unchanged.
        if (albumDetail == null) {
            return;
        }
        // stat
        if (getIntent().getBooleanExtra("from_sys_notification",
                false)) {
            // Launches from a system notification report the album name to statistics.
            if (albumDetail.getName() != null) {
                AlbumStatistics.notification.onOpen(albumDetail.getName());
            }
        }
        // update album info
        album.update(albumDetail);
        // The head view and title read from the updated shared album, not from the message object.
        headView.setAlbumDetail(album);
        titleView.setText(album.getName());
        // Without a share URL the button is hidden; otherwise a click needs login and shares the
        // name, the description (or the name when it is empty), the cover and the URL.
        if (TextUtils.isEmpty(album.getShareUrl())) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!showLoginIfNeeded()) {
                        ForwardInfo forwardInfo = new ForwardInfo();
                        forwardInfo.setTitle(album.getName());
                        forwardInfo.setDescription(TextUtils.isEmpty(album.getDescription())?album.getName():album.getDescription());
                        forwardInfo.setImageUrl(album.getCoverUrl());
                        forwardInfo.setUrl(album.getShareUrl());
                        new ShareDialog(AlbumDetailActivity.this,forwardInfo).show(v);
                        AlbumStatistics.share.onClick();
                    }
                }
            });
            shareButton.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        // Comments are requested only when the album reports some; otherwise the list is marked as
        // having no more data.
        if (album.getCommentCount() > 0) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            loadComments(true);
        } else {
            listView.setNoMoreData();
        }
        // adjust head view
        int headerHeight = headView.getHeaderHeight2();
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) headView
                .getLayoutParams();
        param.height = headerHeight;
        headView.setLayoutParams(param);
        LogUtils.log("what", "what: " + headerHeight);
        final int actionBarHeight = CommonUtils.dipToPx(getContext(), 44.0f);
        final int scrollRange = headerHeight - this.statusBarHeight - actionBarHeight;
        scrollLayout.getHelper().setCurrentChild(this);
        scrollLayout.setHeaderMargin(actionBarHeight + this.statusBarHeight);
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int y, int maxY) {
                LogUtils.log(TAG, "y: " + y + " maxY: " + maxY);
                // At the very top the list is moved back to its first row.
                if(y==0) {
                    listView.setSelection(0);
                }
                // fade in the title and the top bar over the second half of the scroll range
                int headerHeight = scrollRange;
                // The range is split in half: percent rises over the first half (yh2) and is
                // clamped at 1, while percent2 rises over the second half (yh1) and sets the title
                // alpha. Example: range 400 and y 300 give percent 1, dY 100, percent2 =
                // 100000/200/1000 = 0.5 and alpha 127; at y 400 or more percent2 is 1 and the bar
                // turns white.
                int yh1 = headerHeight/2;
                int yh2 = headerHeight-yh1;
                float percent = (float)y/(float)yh2;
                if(percent > 1) {
                    percent = 1.0f;
                }
                float percent2 = 0.0f;
                int dY = y - yh2;
                if(dY > 0) {
                    if (headerHeight - y > 0) {
                        // The integer division runs before the float division, so the ratio keeps
                        // three decimals.
                        percent2 = dY * 1000 / yh1 / 1000f;
                    } else {
                        percent2 = 1.0f;
                    }
                }
                AppLog.log(TAG, "> percent: " + percent2);
                titleView.setTextColor(Color.argb((int) (percent2 * 255), 26, 9, 9));
                // Dark icons are used once y passes half the range, where the bar starts turning
                // white.
                if(y > yh1) {
                    backButton.setImageResource(R.drawable.ic_action_back_dark);
                    shareButton.setImageResource(R.drawable.ic_action_share_dark);
                } else {
                    backButton.setImageResource(R.drawable.white_back);
                    shareButton.setImageResource(R.drawable.profile_share);
                }
                if(percent2 == 1.0f) {
                    topFloatBar.setBackgroundColor(Color.WHITE);
                } else {
                    topFloatBar.setBackgroundColor(Color.TRANSPARENT);
                }
                headView.applyScrollOffset(y, percent2, percent);
            }
        });
        // hide loading view
        if (loadingView.isShown()) {
            // The spinner or error view is hidden once the detail is shown.
            loadingView.hide();
        }
    }

    private void deleteComment(final CommentEntry entry) {
        // Looks the entry up by server comment id; only entries that are idle or done may be
        // deleted, and any other state shows an in-progress toast.
        int position = -1;
        for (int i = 0; i < comments.size(); i++) {
            CommentEntry temp = comments.get(i);
            if (entry.getCommentId() == temp.getCommentId()) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            final CommentEntry origEntry = comments.get(position);
            if (CommentEntry.SendState.DONE != origEntry.getSendState()
                    && CommentEntry.SendState.IDLE != origEntry.getSendState()) {
                ToastUtil
                        .show(R.string.album_comment_send_in_progress);
            } else {
                DeleteCommentTask service = new DeleteCommentTask(
                        origEntry.getCommentId(), new RequestCallback() {

                            @Override
                            public void onSuccess(Object response) {
                                // The response is an integer code: 0 removes the comment from the
                                // list, listed codes map to messages, and errMsg -1 means no
                                // toast, so unknown codes stay silent.
                                int errorCode = (Integer) response;
                                AppLog.log(TAG, "response Code: " + errorCode);
                                int errMsg;
                                switch (errorCode) {
                                case 0:
                                    errMsg = -1;
                                    removeComment(origEntry);
                                    break;
                                case 1006:
                                    errMsg = R.string.album_comment_server_error;
                                    break;
                                case 10024:
                                    errMsg = R.string.album_comment_delete_10024;
                                    break;
                                case 200002:
                                    errMsg = R.string.album_comment_delete_200002;
                                    break;
                                case 900100:
                                    errMsg = R.string.album_comment_not_exist;
                                    break;
                                case -1:
                                    errMsg = R.string.network_error;
                                    break;
                                default:
                                    errMsg = -1;
                                }
                                if (errMsg != -1) {
                                    ToastUtil.show(errMsg);
                                }
                            }

                            @Override
                            public void onFail(TaskError error) {
                                // A task failure always shows the network error message.
                                ToastUtil.show(R.string.network_error);
                            }

                        });
                service.execute();
            }
        }
    }

    private void sendComment(CommentEntry entry, boolean addToList) {
        // Null input returns before any state change.
        if (album == null || entry == null) {
            return;
        }
        if (LoginHelper.needLogin(this)) {
            // 未登录
            CommonUtils.gotoLogin(this);
            return;
        }
        // 判断发布评论状态
        if (entry.getSendState() == CommentEntry.SendState.SENDING) {
            // An entry already sending is refused with a toast, so a double tap does not send
            // twice; failed entries passed in by a retry go through.
            ToastUtil.show(R.string.comment_sending);
            return;
        }
        // Set before the list is refreshed so the row shows its sending state at once.
        entry.setSendState(CommentEntry.SendState.SENDING);
        // UI处理
        if (addToList) {
            // New comments clear and hide the editor and go to the top of the list; a retry leaves
            // the list as it is.
            commentEditor.clearText();
            commentEditor.hideInput();
            comments.add(0, entry);
        }
        adapter.notifyDataSetChanged();
        // The service gets the URL-decoded text and the local id, while the key carries the stored
        // encoded text as the tag used to find this entry again when the reply arrives.
        CircleService.INSTANCE.addComment(
        		albumId, entry.getReplyId(), URLDecoder.decode(entry.getContent()),
                entry.getLocalId(), addCommentRequestKey + "," + entry.getContent(),
                requestCallback);
    }

    private void showComments(List<CommentEntry> entries, boolean replace) {
        // Any pending pull refresh is completed whichever way the page came back.
        listView.onRefreshComplete();
        // Replace clears the list first and marks the load state done, so the loading or failed
        // row goes away.
        if (replace) {
            comments.clear();
            if (loadState.getStatus() != LoadState.Status.DONE) {
                loadState.setStatus(LoadState.Status.DONE);
            }
        }
        if (entries != null && entries.size() > 0) {
            comments.addAll(entries);
        }
        // A page shorter than pageSize, 10, ends paging. Example: 7 entries mark no more data,
        // while 10 keep pull-from-end on. A null list also ends paging.
        if (entries == null || entries.size() < pageSize) {
            listView.setNoMoreData();
        } else {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Reused for the first load, pull refresh and retry; the reply arrives as handler message 1 or
     * 2.
     */
    final void loadAlbumDetail() {
        CircleService.INSTANCE.getAlbumDetail(albumId,
                albumDetailRequestKey, requestCallback);
    }

    private void loadComments(boolean refresh) {
        String requestKey;
        // -1 asks for the first page; load more passes the adapter's last comment id as the
        // cursor.
        int lastCommentId = -1;
        if (refresh) {
            requestKey = commentRefreshRequestKey;
        } else {
            lastCommentId = adapter.getLastCommentId();
            requestKey = commentLoadMoreRequestKey;
        }
        // set loading view state if needed
        if (loadState.getStatus() != LoadState.Status.LOADING && comments.size() == 0) {
            // The loading row only shows while the list is empty, so paging does not hide existing
            // comments.
            loadState.setStatus(LoadState.Status.LOADING);
            adapter.notifyDataSetChanged();
        }

        CircleService.INSTANCE.getComments(albumId, pageSize,
                lastCommentId, requestKey, requestCallback);
    }

    /**
     * Its reply arrives as handler message 9, which replaces the album's comment count.
     */
    private void requestCommentCount() {
        CircleService.INSTANCE.getCommentCount(albumId, commentCountRequestKey,
                requestCallback);
    }

    private void removeComment(CommentEntry entry) {
        // Removes the first comment with the same server id and refreshes the list; no match
        // leaves it unchanged.
        int position = -1;
        for (int i = 0; i < comments.size(); i++) {
            CommentEntry temp = comments.get(i);
            if (entry.getCommentId() == temp.getCommentId()) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            comments.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    private CommentEntry buildComment(String content) {
        CommentEntry entry = new CommentEntry();
        CommentUser user = new CommentUser();
        user.setUserId(Integer.parseInt(LoginHelper.getUserId(this)));
        user.setNickName(LoginHelper.getNickName(this));
        user.setAvatar(LoginHelper.getAvatar(this));
        // The user type is read from the local database and falls back to 0 when the user is not
        // stored.
        User theUser = UserDao.queryUserById(this, LoginHelper.getUserId(XApplication
                .getContext()));
        user.setUserType(theUser == null ? 0 : theUser.getUserType());
        entry.setUser(user);
        // A fresh UUID becomes the local id sent with the request.
        entry.setLocalId(UUID.randomUUID().toString());
        entry.setReplyId(replyId);
        entry.setTime(System.currentTimeMillis());
        entry.setSendState(CommentEntry.SendState.IDLE);
        entry.setContent(content);
        // Clearing replyId means only the next comment after a tap or intent goes out as a reply.
        replyId = null;
        return entry;
    }

    private CommentEntry findCommentById(String entryId) {
        // Matches by content, since the add-comment reply carries the content as its tag; with two
        // entries of equal content the first in the list, the newest, is updated.
        if (!TextUtils.isEmpty(entryId)) {
            for (CommentEntry entry : comments) {
                if (entryId.equals(entry.getContent())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Updates the item at once, with the count clamped to 0, then loads the feed and sends the
     * like request with the new state; without a network it only shows a toast.
     */
    private synchronized void toggleLike(final AlbumLikeItem item) {
        if(!NetworkUtils.isAvailable()) {
            ToastUtil.show(R.string.network_error);
        } else {
            boolean isLike = !item.isLiked();
            int likeCount = item.getLikeCount();
            if (isLike) {
                likeCount++;
            } else {
                likeCount--;
            }
            item.setLiked(isLike);
            item.setLikeCount(likeCount > 0 ? likeCount : 0);
            adapter.notifyDataSetChanged();
            dataRequester.loadFeed(Integer.toString(item.getFeedId()), new ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    Feed feed = (Feed) data;
                    if (feed != null) {
                        // The pinned flag is taken from the item after the local toggle, so the
                        // request sends the new like state.
                        feed.setPinned(item.isLiked());
                        FeedLikeRequest request = new FeedLikeRequest(
                                XApplication.getContext(), feed);
                        request.execute();
                    } else {
                        // When no feed comes back a minimal one with id, pinned state and owner is
                        // built, and feedListener is passed so the request can report back.
                        feed = new Feed();
                        feed.setFeedId(Integer.toString(item.getFeedId()));
                        feed.setPinned(item.isLiked());
                        User owner = new User();
                        owner.setUserId(Integer.toString(item.getOwner().getUserId()));
                        feed.setUser(owner);
                        FeedLikeRequest request = new FeedLikeRequest(
                                XApplication.getContext(), feed, feedListener);
                        request.execute();
                    }
                }

                @Override
                public void onFail(NetworkException error) {
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only handled when the started activity returned RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 16:

                // prefix a space when the text already ends with "@"
                String ped;
                // Wraps the picked nickname as a mention followed by a space, adding a leading
                // space when the text already ends in @. Example: text "hi @" and name A give " @A
                // ", inserted at the cursor or appended when the index is negative.
                if (!TextUtils.isEmpty(commentEditor.getText())
                        && commentEditor.getText().endsWith("@")) {
                    ped = " @" + data.getStringExtra("nickName") + " ";
                } else {
                    ped = "@" + data.getStringExtra("nickName") + " ";
                }
                int index = commentEditor.getSelectionIndex();
                if (index >= 0) {
                    commentEditor.insertText(index, ped);
                } else {
                    commentEditor.appendText(ped);
                }
                break;
            case 32973:
                // This request code goes to the login manager and, when one exists, to the share
                // helper's SSO handler.
                LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                if (ShareHelper.getInstance() != null
                        && ShareHelper.getInstance().getSsoHandler() != null) {
                    ShareHelper.getInstance().getSsoHandler()
                            .authorizeCallBack(requestCode, resultCode, data);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops feedListener from receiving like updates after the activity is gone.
        FeedDispatcher.INSTANCE.unregister(feedListener);
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Positions are shifted past list headers; album items return false, so the long press is
        // not consumed.
        Object detail = adapter.getItem(position - listView.getHeaderViewsCount());
        if (detail instanceof AlbumItem) {
            return false;
        }
        // show comment menu
        CommentEntry entry = (CommentEntry) detail;
        AppLog.log(TAG, entry.toString());
        // The menu's delete action goes through deleteComment, which checks the entry's send state
        // again before deleting.
        CommentMenuDialog dialog = new CommentMenuDialog(getContext(),
                entry, new CommentMenuDialog.OnDeleteListener() {
                    @Override
                    public void onDelete(CommentEntry entry) {
                        deleteComment(entry);
                    }
                });
        dialog.show(view);
        return true;
    }

    private void applyReplyState() {
        // With the addcomment action and both a reply id and a name, the editor shows a reply hint
        // and opens; otherwise the reply id is dropped.
        if ("cn.dradaria.neoshare.addcomment".equals(action)) {
            if (TextUtils.isEmpty(replyId) || TextUtils.isEmpty(replyUserName)) {
                replyId = null;
            } else {
                String nickName = getString(R.string.str_comment_reply,
                        replyUserName);
                commentEditor.setHint(nickName + " ");
                commentEditor.showInput();
            }
        }
    }
}
