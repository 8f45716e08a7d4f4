/*
 * Shows one feed in detail, with its photos, the users who liked it and its comments, and lets the
 * user like it, comment, reply, mention people and delete comments. The feed is first loaded from
 * the local repository. That result decides whether the full detail is fetched from the server or
 * only the like list, after which the comment data source loads the comments. Network, database
 * and comment callbacks report back through listener fields. Most of them post codes to one
 * Handler, which updates the list, the adapter and the editor. Listeners and observers registered
 * in createView are removed in onDestroyView, and createView relies on onCreate having already
 * read the arguments.
 */
package cn.dradaria.neoshare.feed.detail;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.TextView;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.circle.CircleTopicItem;
import cn.dradaria.neoshare.datamodel.ActionReporter;
import cn.dradaria.neoshare.datamodel.MessageListener;
import cn.dradaria.neoshare.datamodel.Messenger;
import cn.dradaria.neoshare.feed.Comment;
import cn.dradaria.neoshare.feed.Comment.SendState;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.FeedMoreMenu;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.action.FeedLikeRequest;
import cn.dradaria.neoshare.feed.action.FeedUpdateListener;
import cn.dradaria.neoshare.feed.detail.CommentDataSource.AddListener;
import cn.dradaria.neoshare.feed.detail.CommentDataSource.DeleteListener;
import cn.dradaria.neoshare.feed.detail.CommentDataSource.LoadListener;
import cn.dradaria.neoshare.loader.DataCallback;
import cn.dradaria.neoshare.loader.RequestError;
import cn.dradaria.neoshare.loader.RequestHandle;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.repository.FeedLikeService;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.parser.FavorListResponse;
import cn.dradaria.neoshare.service.parser.FeedDetailResponse;
import cn.dradaria.neoshare.share.SelectAtPersonActivity;
import cn.dradaria.neoshare.stat.Statistics;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.InputUtils;
import cn.dradaria.neoshare.utils.MessageSender;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.SmileyTextUtil;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.CommentEditor.AtPersonListener;
import cn.dradaria.neoshare.view.CommentEditor.CommentSubmitListener;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ResizeFrameLayout;
import cn.dradaria.neoshare.view.ResizeFrameLayout.OnSizeChangeListener;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView.RefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements MessageListener so that dataModelUpdate receives the messages routed through the
 * Messenger that createView registers with ActionReporter.
 */
public class FeedDetailFragment extends NeoBaseFragment implements MessageListener {
    static final String TAG = FeedDetailFragment.class.getSimpleName();

    /**
     * Argument keys for the fragment Bundle. Several of them, such as REPLY_ID, CIRCLE_ID and
     * FEED_REMARK_PHOTOS, are also the intent extra names that newInstance reads, so the same
     * strings must match what the caller puts into the Intent.
     */
    private static final String FEED_ID = "feed_id";
    private static final String INDEX = "index";
    private static final String ACTION = "action";
    private static final String REPLY_ID = "replyId";
    private static final String REPLY_NAME = "replyusername";
    private static final String CIRCLE_ID = "circle_id";
    private static final String CIRCLE_ROLE = "circle_role";
    private static final String FROM_SYS_NOTIFICATION = "from_sys_notification";
    private static final String FEED_REMARK_CONTENT = "content";
    private static final String FEED_REMARK_PHOTOS = "remark_photo_path";

    /**
     * Request code passed to startActivityForResult when picking someone to mention;
     * onActivityResult only acts on this value.
     */
    private static final int REQUEST_SELECT_AT_PERSON = 2;

    /**
     * Intent actions compared in onCreate and in the comment load listener to decide whether to
     * scroll to comments, open a reply, or send a remark photo once loading finishes.
     */
    private static final String ACTION_VIEW_COMMENT = "cn.dradaria.neoshare.comment";
    private static final String ACTION_ADD_COMMENT = "cn.dradaria.neoshare.addcomment";
    private static final String ACTION_REMARK_FEED = "REMARK_PHOTO";
    private static final String ACTION_AT_ME = "at_me";

    /**
     * Tags passed to CircleService and handed back as requestCode in requestListener, which
     * branches on them to tell the detail response from the like-list response.
     */
    private static final String REQUEST_FEED_DETAIL = "getFeedDetail";
    private static final String REQUEST_FAVOR_LIST = "request_favor_list";

    /**
     * Handler message codes. HANDLE_REQUEST_FEED_DETAIL and HANDLE_ADD_COMMENT are also passed as
     * the requestType argument of showRequestError, which changes how some error codes are shown.
     */
    private static final int HANDLE_REQUEST_FEED_DETAIL_SUCCESS = 256;
    private static final int HANDLE_REQUEST_FEED_DETAIL = 257;
    private static final int HANDLE_SCROLL_TO_FOOTER = 592;
    private static final int HANDLE_SHOW_EDITOR = 594;
    private static final int HANDLE_ADD_COMMENT = 595;
    private static final int HANDLE_SCROLL_COMMENT_LIST = 596;
    private static final int HANDLE_REFRESH_COMMENTS_ADAPTER = 597;
    private static final int HANDLE_REFRESH_FROM_DB = 599;
    private static final int HANDLE_REFRESH_UI = 768;

    /**
     * Key checked in dataModelUpdate for a photo comment that another screen asks this feed to
     * send.
     */
    private static final int MESSAGE_SEND_PHOTO = 128;

    /**
     * Handle of the first local feed load, cancelled in onDestroyView; the later database reloads
     * from HANDLE_REFRESH_FROM_DB are not stored here.
     */
    private RequestHandle feedLoader;
    private PullToRefreshListView commentList;
    private View commentTitleView;
    private TextView commentTitle;
    private ResizeFrameLayout rootLayout;
    private LoadingView loadingView;
    /**
     * Messenger keyed by the numeric feed id; it is registered with ActionReporter in createView
     * and unregistered in onDestroyView.
     */
    private Messenger feedDataModel;

    CommentEditor commentEditor;
    FeedDetailAdapter adapter;
    /**
     * Null until the local load returns. It can later be merged with or replaced by the server
     * detail, by a FeedDispatcher update or by a database reload, so every use checks it or runs
     * after loading.
     */
    Feed feed;
    private String feedId;
    private int index;
    /**
     * Cleared to "" once an at_me or remark action has been handled, so each of these runs only
     * once even though comments reload many times.
     */
    private String action;
    /**
     * Reset to false after the first comment load schedules the scroll.
     */
    private boolean shouldShowComments = false;  // 是否定位到评论列表
    /**
     * Id of the comment being replied to. It is set by item clicks and by the add-comment action,
     * then consumed and reset to null by buildComment.
     */
    private String replyId;
    private String replyUserName;
    /**
     * Remark photo path and text, filled either from the arguments for ACTION_REMARK_FEED or from
     * a MESSAGE_SEND_PHOTO message, then turned into a photo comment.
     */
    private String remarkPhotoPath;
    private String remarkContent;
    private String circleId;
    private int circleRole;
    private boolean fromSysNotification = false;

    private FeedLikeService feedRepository;
    private CommentDataSource commentModel;

    /**
     * Copies the needed extras from the launching Intent into the arguments Bundle so they survive
     * fragment recreation. With a null intent only index and feedId are stored, so onCreate sees a
     * null action, and circle role and the notification flag fall back to their defaults.
     */
    public static FeedDetailFragment newInstance(int index, String feedId, Intent intent) {
        FeedDetailFragment f = new FeedDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(INDEX, index);
        bundle.putString(FEED_ID, feedId);
        if (intent != null) {
            bundle.putString(ACTION, intent.getAction());
            bundle.putString(REPLY_ID, intent.getStringExtra(REPLY_ID));
            bundle.putString(REPLY_NAME, intent.getStringExtra(REPLY_NAME));
            bundle.putString(CIRCLE_ID, intent.getStringExtra(CIRCLE_ID));
            bundle.putInt(CIRCLE_ROLE, intent.getIntExtra(CIRCLE_ROLE, 0));
            bundle.putBoolean(FROM_SYS_NOTIFICATION, intent.getBooleanExtra(FROM_SYS_NOTIFICATION, false));
            bundle.putString(FEED_REMARK_CONTENT, intent.getStringExtra(FEED_REMARK_CONTENT));
            bundle.putString(FEED_REMARK_PHOTOS, intent.getStringExtra(FEED_REMARK_PHOTOS));
        }
        f.setArguments(bundle);
        AppLog.d(TAG, bundle.toString());

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the extras that belong to the given action are read: reply target only for
        // ACTION_ADD_COMMENT, remark text and photo only for ACTION_REMARK_FEED. For other actions
        // those fields stay null.
        Bundle bundle = getArguments();
        feedId = bundle.getString(FEED_ID);
        index = bundle.getInt(INDEX);
        action = bundle.getString(ACTION);
        if (ACTION_VIEW_COMMENT.equals(action)) {
            shouldShowComments = true;
        } else if (ACTION_ADD_COMMENT.equals(action)) {
            replyId = bundle.getString(REPLY_ID);
            replyUserName = bundle.getString(REPLY_NAME);
        } else if (ACTION_REMARK_FEED.equals(action)) {
            remarkContent = bundle.getString(FEED_REMARK_CONTENT);
            remarkPhotoPath = bundle.getString(FEED_REMARK_PHOTOS);
        }
        circleId = bundle.getString(CIRCLE_ID);
        circleRole = bundle.getInt(CIRCLE_ROLE, 0);
        fromSysNotification = bundle.getBoolean(FROM_SYS_NOTIFICATION);

        AppLog.d(TAG, "circleId = " + circleId + "  role = " + circleRole);

        // Created here because createView calls loadFeed on it right away.
        feedRepository = new FeedLikeService(getContext());
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup container) {
        // Builds the list, editor and loading view, registers the database observer, feed update
        // listener and Messenger, then starts the local feed load whose callback finishes setting
        // up the screen.
        View rootView = inflater.inflate(R.layout.feed_detail_fragment, container, false);

        AppLog.d(TAG, "setupView Index: " + index);

        commentTitleView = rootView.findViewById(R.id.parent_comment_title_view);
        commentTitle = (TextView) rootView.findViewById(R.id.parent_comment_title);

        commentList = (PullToRefreshListView) rootView.findViewById(R.id.content_list);
        // Pull gestures stay off until the local load decides between a detail request and a
        // like-list request.
        commentList.setMode(Mode.DISABLED);
        commentList.setOnRefreshListener(refreshListener);
        commentList.setOnItemClickListener(itemClickListener);
        commentList.setOnItemLongClickListener(itemLongClickListener);
        commentList.setOnScrollListener(scrollListener);

        loadingView = (LoadingView) rootView.findViewById(R.id.pic_loading);
        // The loading view is the list's empty view, so it stays visible until the adapter has
        // rows; showRequestError also writes into it when the list is empty.
        commentList.setEmptyView(loadingView);

        commentEditor = (CommentEditor) rootView.findViewById(R.id.comment_editor);
        commentEditor.setCommentSubmitListener(commentEditorListener);
        commentEditor.prepare();
        commentEditor.setAtPersonListener(atPersonListener);
        commentEditor.init();

        rootLayout = (ResizeFrameLayout) rootView.findViewById(R.id.feed_detail_root);
        // The whole screen stays hidden until the local load callback makes it visible.
        rootLayout.setVisibility(View.GONE);

        // Both registrations are undone in onDestroyView; without that, callbacks would keep
        // reaching this fragment after its views are gone.
        FeedDao.registerObserver(getActivity(), dbObserver);
        FeedDispatcher.INSTANCE.addListener(feedUpdateListener);

        // 首先从本地数据库中加载数据
        feedLoader = feedRepository.loadFeed(
                feedId,
                new DataCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // data may be null when the feed is not stored locally, and everything
                        // below allows for a null feed.
                        feed = (Feed) data;
                        if (feed != null) {
                            // 在设置adapter之前置空点赞
                            feed.setLikeCount(0);
                            // The description holds the liked-users JSON that updateFavorite
                            // parses and that the like-list response rewrites, so it is blanked
                            // together with the count until fresh like data arrives.
                            feed.setDescription("");
                        }

                        AppLog.d(TAG, "initAdapter");
                        if (adapter == null) {
                            adapter = new FeedDetailAdapter(getActivity());
                        }
                        // A new comment source is built on every successful local load and wired
                        // to the adapter, so refreshComments and the comment listeners always use
                        // the current one.
                        commentModel = new CommentDataSource(XApplication.getContext(),
                                feedId);
                        commentModel.setLoadListener(commentListListener);

                        adapter.setComments(commentModel.getComments());
                        adapter.setFeed(feed);
                        adapter.setDataSource(commentModel);
                        adapter.setOnStatusClickListener(commentStatusClickListener);
                        commentList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        rootLayout.setVisibility(View.VISIBLE);
                        // 在init之前设置键盘切换的时候该变化的高度
                        rootLayout.setOnSizeChangeListener(new OnSizeChangeListener() {
                            @Override
                            public void onSizeBigger() {
                                AppLog.d(TAG, "onSizeBigger");
                                // 避免点击评论按钮的时候打开键盘
                                if (!commentEditor.isCommentButtonClicked()) {
                                    setEditorText(commentEditor.getContent());
                                }
                            }

                            @Override
                            public void onSizeSmaller() {
                                AppLog.d(TAG, "onSizeSmaller");
                            }
                        });

                        // 判断当前Feed是否完整存在于数据库中
                        boolean feedPrepared = false;
                        // The feed counts as prepared only when it exists, its author id is not
                        // "-1", it has at least one photo and every photo has a detail URL. For
                        // example, three photos with the second detail URL empty gives false, and
                        // a feed with zero photos also stays unprepared.
                        if (feed != null && !(feed.getUser().getUserId().equals("-1"))) {
                            // 是真实的数据
                            if (feed.getPhotos().size() > 0) {
                                // 如果有图片详情为空，则重新请求详情
                                boolean isFeedDetailEmpty = false;
                                for (int i = 0; i < feed.getPhotos().size(); i++) {
                                    if (TextUtils.isEmpty(((Photo) feed.getPhotos().get(i)).getDetailUrl())) {
                                        isFeedDetailEmpty = true;
                                        break;
                                    }
                                }
                                feedPrepared = !isFeedDetailEmpty;
                            }
                        }

                        if (feedPrepared) {
                            // 若数据库中存在当前Feed，直接加载点赞列表
                            AppLog.d(TAG, "Feed Prepared -> Get Fav & Comment List");
                            // Pull-down is enabled so the user can still refresh by hand; the like
                            // list is requested at the same time as refreshUi starts loading
                            // comments.
                            commentList.setMode(Mode.PULL_FROM_START);
                            CircleService.INSTANCE.requestFavorList(XApplication.getContext(), feedId,
                                    REQUEST_FAVOR_LIST, requestListener);
                            // refreshUi needs commentModel, which is assigned a few lines above,
                            // so this call must stay after that assignment.
                            refreshUi();
                        } else {
                            // 若数据库中不存在当前Feed，则下拉刷新，由onRefresh()请求
                            AppLog.d(TAG, "Feed Not Prepared -> Get Feed Detail");
                            commentList.setRefreshing();
                        }

                        // For a reply action, the hint shows whom the reply is for. If the reply
                        // id or the name is missing, replyId is cleared so the comment goes out as
                        // a plain comment, but the editor still opens after 200 ms.
                        if (ACTION_ADD_COMMENT.equals(action)) {
                            if (TextUtils.isEmpty(replyId)
                                    || TextUtils.isEmpty(replyUserName)) {
                                replyId = null;
                            } else {
                                // 弹出键盘回复某人

                                String content = getResources().getString(
                                        R.string.str_comment_reply, replyUserName);
                                commentEditor.setHint(content + " ");
                            }

                            // 显示键盘
                            MessageSender.sendDelayed(handler, HANDLE_SHOW_EDITOR, 200);
                        }
                    }

                    @Override
                    public void onError(RequestError e) {
                        e.printStackTrace();
                    }
                }
        );

        // feedId must be a decimal integer string here, because Integer.parseInt throws
        // NumberFormatException otherwise; the same parse is used in dataModelUpdate to match
        // incoming messages.
        feedDataModel = new Messenger(Integer.parseInt(feedId), (byte) 0);
        feedDataModel.setListener(this);
        ActionReporter.INSTANCE.register(feedDataModel);
        return rootView;
    }

    /**
     * Does nothing until a feed has loaded and the fragment is attached. Otherwise it hides the
     * keyboard, builds a CircleTopicItem carrying the circle id, plus the role only when it is
     * positive, and shows the more-actions menu for this feed anchored to the clicked view.
     */
    public final void onMoreClick(View view) {
        AppLog.d(TAG, "moreClick");
        if (feed != null && getActivity() != null) {
            if (commentEditor.isShown()) {
                commentEditor.hideKeyboard();
            }

            CircleTopicItem topicItem = new CircleTopicItem();
            topicItem.setCircleId(circleId);
            if (circleRole > 0) {
                topicItem.getUser().setRole(circleRole);
            }
            AppLog.d(TAG, " circleId: " + circleId + " role: " + circleRole);

            FeedMoreMenu feedMenu = new FeedMoreMenu(getActivity(), feed,
                    1, topicItem);
            feedMenu.show(view);
        }
    }

    /**
     * 打开评论框
     */
    private void openCommentEditor() {
        // Unregistered users only see the registration tip; the editor opens only for registered
        // users.
        if (LoginHelper.isUnregistered(getActivity().getApplicationContext())) {
            CommonUtils.showRegisterTip(getActivity());
        } else {
            commentEditor.open();
        }
    }

    /**
     * 设置Editor默认文字
     *
     * @param oldText 旧的文字
     */
    private void setEditorText(String oldText) {
        // Only when the input box is empty are the hint restored, the text reset and the reply
        // target dropped, so a half-typed comment and its reply target survive a keyboard change,
        // a back press or an outside touch.
        if (TextUtils.isEmpty(commentEditor.getEditText().getText().toString())) {
            commentEditor.setHint(oldText);

            commentEditor.setText("");
            replyId = null;
        } else {
            AppLog.d(TAG, "comment is not empty");
        }
    }

    /**
     * 处理请求失败的错误码
     *
     * @param requestType 请求类型
     * @param code        错误码
     */
    private void showRequestError(int requestType, String code) {
        // Maps server error codes to messages. Codes 10004 and 1001 go to the auth error handler.
        // The codes marked as a missing feed show the no_exist text in the loading view when the
        // detail request fails on an empty list, and as a toast otherwise. Any other unknown code,
        // including the empty code from a failed detail request, shows a network error.
        if ("10004".equals(code) || "1001".equals(code)) {
            CommonUtils.handleAuthError(XApplication.getContext(), REQUEST_FEED_DETAIL);
        } else if ("200002".equals(code) || "200005".equals(code)
                || "1101".equals(code)) {
            // Feed不存在
            if (requestType == HANDLE_REQUEST_FEED_DETAIL) {
                if (isCommentListEmpty()) {
                    loadingView.showMessage(getResources().getString(
                            R.string.no_exist));
                } else {
                    ToastUtil.show(R.string.no_exist);
                }
            } else {
                ToastUtil.show(R.string.no_exist);
            }
        } else if ("200004".equals(code)) {
            // Code 200004 is only reported for comment sends; for any other request type it is
            // ignored without a message.
            if (requestType == HANDLE_ADD_COMMENT) {
                // 评论请求，需要提示
                ToastUtil.show(R.string.id_ban_comment);
            }
        } else if ("2012".equals(code)) {
            ToastUtil.show(R.string.silent_account_hint);
        } else if ("7102".equals(code)) {
            ToastUtil.show(R.string.me_in_user_blacklist_comment);
        } else if ("7101".equals(code)) {
            ToastUtil.show(R.string.user_in_me_blacklist_comment);
        } else if ("7103".equals(code)) {
            ToastUtil.show(R.string.user_in_me_blacklist_at);
        } else if ("7104".equals(code)) {
            ToastUtil.show(R.string.me_in_user_blacklist_at);
        } else {
            if (requestType == HANDLE_REQUEST_FEED_DETAIL
                    && isCommentListEmpty()) { // 没有评论
                loadingView.showError();
            }
            ToastUtil.show(R.string.network_error);
        }
    }

    /**
     * 点赞列表最多保留前15个
     */
    private static List limitFavorList(List list) {
        // Keeps at most the first 15 entries. For example, 20 likers give a new 15-element list,
        // while 10 likers return the same list object unchanged.
        List result = new ArrayList<>();
        if (list.size() > 15) {
            for (int i = 0; i < 15; i++) {
                result.add(list.get(i));
            }
            list = result;
        }
        return list;
    }

    /**
     * Feed更新监听器
     */
    private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {
        @Override
        public void onFeedUpdated(int action, Feed feedItem) {
            // Reacts only to updates for the feed shown here. The dispatched object replaces the
            // local feed, and its pinned flag is re-applied to the like list and the editor.
            if (feed != null && feed.getFeedId().equals(feedItem.getFeedId())) {
                feed = feedItem;
                updateFavorite(feed.isPinned());
                if (feed != null && commentEditor != null) {
                    commentEditor.setPinned(feed.isPinned());
                }
            }
        }
    };

    @Override
    public void onStop() {
        // Lets the editor stop its own work before the fragment stops.
        if (commentEditor != null) {
            commentEditor.stop();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        AppLog.d(TAG, "onDestroyView");
        // Drops pending delayed messages such as scrolls and refreshes so they do not run against
        // views that are being destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (feedLoader != null) {
            feedLoader.cancel();
        }

        // Unregisters the observer that FeedDao.registerObserver added in createView.
        XApplication
                .getContext()
                .getContentResolver()
                .unregisterContentObserver(dbObserver);

        FeedDispatcher.INSTANCE.removeListener(feedUpdateListener);
        ActionReporter.INSTANCE.unregister(feedDataModel);
        super.onDestroyView();
    }

    /**
     * 构造本地评论
     *
     * @param content
     * @return
     */
    private Comment buildComment(String content, String localPhotoPath) {
        // Builds an unsent local comment from the logged-in user's profile, in IDLE state, with a
        // random local id, this feed's id and the current reply target. The time is formatted in
        // the device's local time zone as yyyy-MM-dd HH:mm:ss.
        Comment comment = new Comment();
        User user = new User();

        user.setUserId(LoginHelper.getUserId(XApplication.getContext()));
        user.setUserLevel(LoginHelper.getUserLevel(XApplication.getContext()));
        user.setUserType(LoginHelper.getUserType(XApplication.getContext()));
        user.setAvatar(LoginHelper.getAvatar(XApplication.getContext()));
        user.setNickName(LoginHelper.getNickName(XApplication.getContext()));

        if (!TextUtils.isEmpty(localPhotoPath)) {
            // 添加本地图片路径
            comment.setPhotoPath(localPhotoPath);
        }
        comment.setUser(user);
        comment.setContent(content);
        comment.setState(SendState.IDLE);
        comment.setLocalId(UUID.randomUUID().toString());
        comment.setFeedId(feedId);
        comment.setReplyId(replyId);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        comment.setTime(sdf.format(new Date(System.currentTimeMillis())));

        // Consumes the reply target so the next comment is not sent as a reply by accident.
        replyId = null;
        return comment;
    }

    /**
     * 删除评论
     *
     * @param comment
     */
    public final void deleteComment(Comment comment) {
        // Sent comments (DONE) are deleted on the server, and the total is adjusted in
        // commentDeleteListener. Failed comments never reached the server, so they are removed
        // locally and the total is lowered at once, clamped at zero: a total of 0 stays 0.
        // Comments in any other state are left alone.
        switch (comment.getState()) {
            case DONE:
                commentModel.delete(comment, commentDeleteListener);
                break;

            case FAILED:
                commentModel.removeComment(comment.getCommentId());
                ToastUtil.show(R.string.delete_comment_succ);

                int count = commentModel.getTotalCount();
                count = Math.max(count - 1, 0);
                commentModel.setTotalCount(count);
                FeedDispatcher.notifyCommentDeleted(feedId);
                break;

            default:
                break;
        }
        // Runs in every branch, so a DONE deletion refreshes before the server has answered, and
        // again in the delete listener.
        adapter.refresh();
    }

    /**
     * Syncs the editor's like button with the feed and then reloads comments; the handler runs it
     * 200 ms after a successful detail request.
     */
    private void refreshUi() {
        if (feed != null && commentEditor != null) {
            // 刷新点赞状态
            commentEditor.setPinned(feed.isPinned());
        }

        refreshComments();
    }

    /**
     * 请求评论数据
     */
    private void refreshComments() {
        AppLog.d(TAG, "refreshComments");
        // 手机未注册时，并不请求评论列表
        if (!LoginHelper.isUnregistered(XApplication.getContext())) {
            // While a load is already running, the pull indicator is simply ended instead of
            // starting a second load. Unregistered users get no comment request at all, and their
            // pull indicator is not ended here.
            if (!commentModel.isBusy()) {
                AppLog.d(TAG, "!isBusy");
                commentModel.refresh();
            } else {
                commentList.onRefreshComplete();
            }
        }
    }

    /**
     * 评论列表是否为空
     *
     * @return
     */
    private boolean isCommentListEmpty() {
        // Also true before the adapter exists, which is how error handling tells that nothing is
        // shown yet.
        return adapter == null || adapter.isEmpty();
    }

    public final void finishRefresh() {
        // 通知commentList刷新完毕
        commentList.finishRefresh();
    }

    /**
     * 收藏或取消收藏
     */
    private synchronized void toggleFavorite() {
        if (getActivity() != null) {
            if (LoginHelper.isUnregistered(getActivity().getApplicationContext())) {
                // 未注册手机
                CommonUtils.showRegisterTip(getActivity());
            } else {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.show(R.string.network_error);
                    return;
                }

                feed.setPinned(!feed.isPinned());
                // 点赞按钮状态更新
                updateFavorite(feed.isPinned());

                FeedLikeRequest likeRequest = new FeedLikeRequest(getActivity(), feed);
                likeRequest.send();
            }
        }
    }

    /**
     * 更新收藏
     */
    private synchronized void updateFavorite(boolean isPinned) {
        // 将favor信息加入到listview中

        boolean isPinnedOld = false;

        User au = new User();

        au.setUserId(LoginHelper.getUserId(XApplication.getContext()));
        au.setAvatar(LoginHelper.getAvatar(XApplication.getContext()));
        au.setNickName(LoginHelper.getNickName(XApplication.getContext()));

        List<User> favorList = User.parseUserList(feed.getDescription());
        AppLog.d(TAG, "favors count:" + favorList.size());

        for (User user : favorList) {
            if (user.getUserId().equals(au.getUserId())) {
                isPinnedOld = true;
            }
        }

        if (isPinned) {
            if (!isPinnedOld) {
                favorList.add(0, au);
                feed.setDescription(User.toJsonList(favorList));
                feed.setLikeCount(feed.getLikeCount() + 1);
            }
        } else {
            if (isPinnedOld) {
                favorList.remove(au);
                feed.setDescription(User.toJsonList(favorList));
                feed.setLikeCount(feed.getLikeCount() - 1);
            }
        }

        if (feed != null && commentEditor != null) {
            // 刷新点赞状态
            commentEditor.setPinned(feed.isPinned());
        }

        // Converts the adapter row of the like view into a child index. Example: the first visible
        // position is 2 and there is 1 header, so start = 1; with 3 photos the position is 1 + 3 -
        // 1 = 3. getChildAt returns null when that row is off screen.
        int start = commentList.getFirstVisiblePosition()
                - commentList.getHeaderViewsCount();
        int headerPositions = 1;
        int position = headerPositions
                + feed.getPhotos().size()
                - start;
        View likeView = commentList.getChildAt(position);
        adapter.updateFavorView(likeView);
    }

    /**
     * 滚动监听器
     */
    private OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Does nothing until at least one comment has loaded. margin falls back to -1 when
            // there is no feed, so every position then counts as inside the comment area.
            if (adapter != null && commentModel.getLoadedCount() > 0) {
                int currentPosition = firstVisibleItem
                        - commentList.getHeaderViewsCount();
                int margin = -1;
                if (feed != null && feed.getPhotos() != null) {
                    // Example: with 3 photos the margin is 5, so with 1 header a firstVisibleItem
                    // of 6 gives position 5 and shows the title, while 5 hides it.
                    margin = feed.getPhotos().size() + 2;
                }
                if (currentPosition >= margin) {
                    // The visibility checks stop the title from being reset on every scroll frame.
                    // The count text is set only when the title turns visible, so a total that
                    // changes while the title is shown is not updated here.
                    if (commentTitleView.getVisibility() != View.VISIBLE) {
                        commentTitleView.setVisibility(View.VISIBLE);

                        // A total of zero hides the count text but keeps the title bar visible.
                        int count = commentModel.getTotalCount();
                        if (count > 0) {
                            commentTitle.setVisibility(View.VISIBLE);
                            String title = getString(R.string.comment_num_1,
                                    count);
                            commentTitle.setText(title);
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
        }

    };

    /**
     * 评论item点击监听器
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int currentPosition = position - commentList.getHeaderViewsCount();
            int minimumPosition = -1;

            if (feed != null && feed.getPhotos() != null) {
                minimumPosition = feed.getPhotos().size() + 2;
            }
            if (currentPosition <= minimumPosition) {
                // 点赞项
                return;
            } else {
                // 评论项
                int index = adapter.getCommentIndex(currentPosition);
                // Guards against a comment index outside the loaded range, which would break
                // getComment.
                if (index < 0 || index > commentModel.getLoadedCount() - 1) {
                    return;
                }

                if (getActivity() == null) {
                    return;
                }
                Comment comment = commentModel.getComment(index);

                if (LoginHelper.isUnregistered(getActivity().getApplicationContext())) {
                    // 未注册手机
                    CommonUtils.showRegisterTip(getActivity());
                } else {
                    String remoteId = LoginHelper.getUserId(getActivity()
                            .getApplicationContext());

                    String senderId = comment.getUserId();

                    SendState state = comment.getState();
                    switch (state) {

                        case DONE: {
                            // 别人给我的评论，回复他
                            if (!remoteId.equals(senderId)) {
                                String oldText = getString(R.string.str_comment_reply,
                                        comment.getUserNickName());
                                // Stores the reply target; buildComment attaches it to the next
                                // comment and then clears it.
                                replyId = comment.getCommentId();

                                commentEditor.clear();
                                commentEditor.setHint(oldText + " ");
                                openCommentEditor();
                            }
                            break;
                        }

                        default:
                            // 不响应点击
                            break;
                    }
                }
            }


        }

    };

    /**
     * 评论item长按监听器
     */
    private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                       long id) {
            int currentPosition = position - commentList.getHeaderViewsCount();
            int minimumPosition = -1;

            if (feed != null && feed.getPhotos() != null) {
                minimumPosition = feed.getPhotos().size() + 2;
            }
            if (currentPosition <= minimumPosition) {
                // 点赞项
                return false;
            } else {
                // 评论项
                int index = adapter.getCommentIndex(currentPosition);
                if (index < 0 || index > commentModel.getLoadedCount() - 1) {
                    return false;
                }

                // Consumes the press without showing a menu when the fragment is detached.
                if (getActivity() == null) {
                    return true;
                }

                DebugLog.log("devlog", "onCommentItemLongClick:" + index);

                if (LoginHelper.isUnregistered(getActivity().getApplicationContext())) {
                    // 未注册手机
                    CommonUtils.showRegisterTip(getActivity());
                } else {
                    final Comment comment = commentModel.getComment(index);

                    CommentMenu commentMenu = new CommentMenu(
                            getContext(),
                            comment,
                            new CommentMenu.OnCommentActionListener() {
                                @Override
                                public void onDelete(Comment comment) {
                                    deleteComment(comment);
                                }
                            });

                    commentMenu.show(view);
                }
                return true;
            }
        }
    };

    /**
     * 下拉/上拉刷新监听器
     */
    private RefreshListener refreshListener = new RefreshListener() {
        // Hides the keyboard and requests the full feed detail with the login token; the result
        // arrives in requestListener under REQUEST_FEED_DETAIL.
        @Override
        public void onPullDownToRefresh() {
            AppLog.d(TAG, "onRefresh");

            if (commentEditor != null) {
                // 默认收回键盘
                commentEditor.hideKeyboard();
            }

            // 下拉刷新
            String token = LoginHelper.getToken(XApplication.getContext());
            CircleService.INSTANCE.requestFeedDetail(REQUEST_FEED_DETAIL, requestListener,
                    token, feedId);
        }

        @Override
        public void onPullUpToRefresh() {
            // Load-more needs a feed and at least one shown row. Unregistered users get the tip,
            // and the indicator ends. If the total is positive, loadMore is asked for the next
            // page, and a false return ends the indicator. Otherwise the comments are reloaded
            // from the start.
            if (feed == null || isCommentListEmpty()) {
                commentList.onRefreshComplete();
                return;
            }

            // 默认收回键盘
            if (commentEditor != null) {
                commentEditor.hideKeyboard();
            }

            if (LoginHelper.isUnregistered(XApplication.getContext())) {
                // 未注册手机不请求评论列表
                if (getActivity() != null) {
                    CommonUtils.showRegisterTip(getActivity());
                }
                commentList.onRefreshComplete();
                return;
            }

            // 上拉加载更多
            int commentCount = commentModel.getTotalCount();
            if (commentCount > 0) {
                if (!commentModel.loadMore()) {
                    commentList.onRefreshComplete();
                }
            } else {
                AppLog.d(TAG, "loadMoreComments, refresh comments");
                refreshComments();
            }
        }
    };

    /**
     * 弹出评论框的监听器，处理发送评论，操作赞等
     */
    private CommentSubmitListener commentEditorListener = new CommentSubmitListener() {
        @Override
        public void onFavor() {
            if (getActivity() != null) {
                if (LoginHelper.isUnregistered(getActivity().getApplicationContext())) {
                    // 未注册手机
                    CommonUtils.showRegisterTip(getActivity());
                } else {
                    Statistics.favorEvent.record();
                    if (feed != null) {
                        toggleFavorite();
                    }
                }
            }
        }

        @Override
        public void onSend(String content) {
            if (getActivity() != null) {
                if (LoginHelper.isUnregistered(getActivity().getApplicationContext())) {
                    // 未注册手机
                    CommonUtils.showRegisterTip(getActivity());
                } else {
                    Statistics.onSendComment();

                    // Encoding happens before buildComment so the stored and sent content is the
                    // encoded form; the tracking in sendComment also checks this encoded text.
                    content = SmileyTextUtil.encode(content);

                    Comment comment = buildComment(content, null);
                    // 发送评论
                    sendComment(comment, true);
                }
            }
        }
    };

    /**
     * @某人的监听器
     */
    private AtPersonListener atPersonListener = new AtPersonListener() {
        // Opens the person picker and passes the editor's cursor position as the index extra; the
        // chosen nickname is inserted in onActivityResult.
        @Override
        public void onAtPerson() {
            if (getActivity() != null) {
                if (LoginHelper.isUnregistered(getActivity().getApplicationContext())) {
                    // 未注册手机
                    CommonUtils.showRegisterTip(getActivity());
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity().getApplicationContext(),
                            SelectAtPersonActivity.class);
                    intent.putExtra("index", commentEditor.getCursorIndex());
                    startActivityForResult(intent, REQUEST_SELECT_AT_PERSON);
                }
            }
        }
    };

    /**
     * 评论发送结果监听器
     */
    private AddListener commentAddListener = new AddListener() {
        // A successful send raises the cached total by one and redraws the list.
        @Override
        public void onSuccess() {
            int count = commentModel.getTotalCount();
            count += 1;
            commentModel.setTotalCount(count);

            // 刷新UI
            refreshAdapter();
        }

        @Override
        public void onFailure(String code) {
            // Passing HANDLE_ADD_COMMENT makes showRequestError show the comment-ban toast for
            // code 200004, which other request types ignore.
            showRequestError(HANDLE_ADD_COMMENT, code);
            refreshAdapter();
        }
    };

    /**
     * 评论删除结果返回
     */
    private DeleteListener commentDeleteListener = new DeleteListener() {
        // A server deletion lowers the cached total by one and redraws.
        @Override
        public void onSuccess() {
            int count = commentModel.getTotalCount();
            commentModel.setTotalCount(count - 1);
            refreshAdapter();
        }

        @Override
        public void onFailure(String code) {
            // Code 10004 goes to the auth error handler; every other failure shows the generic
            // delete-failed toast.
            if (!"10004".equals(code)) {
                ToastUtil.show(R.string.delete_comment_fail);
            } else {
                CommonUtils.handleAuthError(XApplication.getContext(), "delete comment");
            }
        }
    };

    /**
     * 评论数据加载监听器
     */
    private LoadListener commentListListener = new LoadListener() {
        // Sets the pull mode from the counts. With comments and all of them loaded, the list is
        // marked fully loaded; with more on the server, both directions are enabled, for example a
        // total of 30 with 20 loaded. With no comments, only pull-down stays.
        @Override
        public void onLoadSuccess() {
            commentList.onRefreshComplete();
            refreshAdapter();

            // 刷新上拉加载按钮的数字
            if (commentModel.getTotalCount() > 0) {
                if (commentModel.getTotalCount() <= commentModel.getLoadedCount()) {
                    commentList.setAllLoaded();
                } else {
                    commentList.setMode(Mode.BOTH);
                }
            } else {
                commentList.setMode(Mode.PULL_FROM_START);
            }

            // The at_me action and the view-comment flag each schedule one scroll to the comments
            // after 100 ms and are cleared, so later reloads do not scroll again.
            if (ACTION_AT_ME.equals(action)) {
                action = "";
                MessageSender.sendDelayed(handler, HANDLE_SCROLL_COMMENT_LIST,
                        100);
            }
            if (shouldShowComments) {
                shouldShowComments = false;
                MessageSender.sendDelayed(handler, HANDLE_SCROLL_COMMENT_LIST,
                        100);
            }

            // The remark photo is sent only after the first comment load, so commentModel exists;
            // clearing the action keeps it from being sent twice.
            if (ACTION_REMARK_FEED.equals(action)) {
                Comment photo = buildComment(remarkContent, remarkPhotoPath);
                sendComment(photo, true);
                commentEditor.clear();
                action = "";
            }
        }

        @Override
        public void onLoadFailed() {
            commentList.onRefreshComplete();
            refreshAdapter();

            // 刷新上拉加载按钮的数字
            if (commentModel.getLoadedCount() > 0) {
                commentList.setMode(Mode.BOTH);
                commentList.resetFooter();
            }
            if (shouldShowComments) {
                shouldShowComments = false;
                MessageSender.sendDelayed(handler, HANDLE_SCROLL_COMMENT_LIST,
                        100);
            }
            if (ACTION_REMARK_FEED.equals(action)) {
                Comment photo = buildComment(remarkContent, remarkPhotoPath);
                sendComment(photo, true);
                commentEditor.clear();
                action = "";
            }
        }
    };

    /**
     * 评论状态点击监听器
     */
    private OnClickListener commentStatusClickListener = new OnClickListener() {
        // Tapping the status icon of a failed comment resends it with add set to false, so it is
        // not added to the list again and the editor is left as it is.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.comm_status:
                    Comment comment = (Comment) v.getTag();
                    SendState state = comment.getState();
                    if (state == SendState.FAILED) {
                        sendComment(comment, false);
                    }
                    break;
            }
        }
    };

    /**
     * 数据库发生改变的监听器
     */
    private ContentObserver dbObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            AppLog.d(TAG, "onChange " + uri.toString());

            // Changes are ignored before the local load has produced a feed.
            if (feed == null) {
                return;
            }

            String changeId = null;
            String thisId = null;
            String fromType = uri.getQueryParameter("type");
            if ("user".equals(fromType)) {
                // User has been updated, only the user with userId as same as
                // feeds' userId can be modified
                AppLog.d(TAG, "onChange from user selfChange=" + selfChange);

                if (feed == null || feed.getUser() == null) {
                    return;
                }
                changeId = uri
                        .getQueryParameter("userId");
                thisId = feed.getUser().getUserId();
            } else {
                // Feed has been updated in DB, only the feed with id as same as
                // query parameter can be modified
                AppLog.d(TAG, "onChange from feed selfChange=" + selfChange);
                changeId = uri.getQueryParameter("feed_id");
                thisId = feedId;
            }

            AppLog.d(TAG, "thisId = " + thisId + " changeId = " + changeId);
            // A matching change schedules a database reload after 500 ms; each matching change
            // posts its own message.
            if (!TextUtils.isEmpty(changeId) && changeId.equals(thisId)) {
                MessageSender.sendDelayed(handler, HANDLE_REFRESH_FROM_DB, 500);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The at_me flag is cleared on any activity result, even a cancelled one, so the later
        // comment load will not scroll for it.
        if (ACTION_AT_ME.equals(action)) {
            // 标识消失
            action = "";
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_AT_PERSON:
                    // 选择@某人
                    String nickName;

                    // A leading space is added when the text already ends with "@", and otherwise
                    // the mention starts directly. For example, content "hello" plus nickname nick
                    // inserts "@nick ".
                    if (!TextUtils.isEmpty(commentEditor.getContent())
                            && commentEditor.getContent().endsWith("@")) {
                        nickName = " @"
                                + data.getStringExtra("nickName") + " ";
                    } else {
                        nickName = "@"
                                + data.getStringExtra("nickName") + " ";
                    }

                    int index = commentEditor.getCursorIndex();
                    // A negative cursor index means no usable cursor, so the mention is appended
                    // at the end.
                    if (index >= 0) {
                        commentEditor.insertText(index, nickName);
                    } else {
                        commentEditor.appendText(nickName);
                    }
                    // Posting to the editor defers showing the keyboard until after the inserted
                    // text is applied.
                    commentEditor.post(new Runnable() {
                        @Override
                        public void run() {
                            InputUtils.showSoftInput(commentEditor.getEditText());
                        }
                    });

                    break;

                default:
                    break;
            }
        }

    }

    /**
     * 发送评论
     *
     * @param comment
     * @param add
     */
    private void sendComment(Comment comment, boolean add) {
        // Sends only when a feed is loaded, the fragment is attached, the user is registered and
        // the comment is not already SENDING. comment must not be null here, because it is
        // dereferenced after the check.
        AppLog.d(TAG, "sendComment");
        boolean checkComment = false;

        if (feed != null && getActivity() != null) {
            if (LoginHelper.isUnregistered(getActivity().getApplicationContext())) {
                // 未注册手机
                CommonUtils.showRegisterTip(getActivity());
            } else {
                // 防止重复发送
                if (comment != null
                        && comment.getState() == SendState.SENDING) {
                    ToastUtil.show(R.string.comment_sending);
                } else {
                    checkComment = true;
                }
            }
        }

        if (checkComment) {
            AppLog.d(TAG, "checkComment true");

            // New comments (add true) clear the editor and reply target and hide the keyboard;
            // retries leave the editor untouched.
            if (add) {
                commentEditor.clear();
                replyId = null;
                commentEditor.hideKeyboard();
            }

            // 更新本地状态，执行评论发送功能!
            if (TextUtils.isEmpty(comment.getPhotoPath())) {
                commentModel.addComment(comment, add, commentAddListener);

                if (StringUtils.containsSmiley(comment.getContent())) {
                    UmengEventTracker.trackCommentWithFace();
                } else {
                    if (comment.getContent() != null && comment.getContent().contains("@")) {
                        UmengEventTracker.trackCommentAt();
                    } else {
                        UmengEventTracker.trackCommentText();
                    }
                }
            } else {
                UmengEventTracker.trackCommentWithPhoto();
                commentModel.addPhotoComment(comment, add, commentAddListener);
            }

            adapter.refresh();

            // 滚动到评论位置
            MessageSender.sendDelayed(handler,
                    HANDLE_SCROLL_TO_FOOTER, 500);
        }
    }

    /**
     * 网络请求结果监听器
     */
    private ServiceCallback requestListener = new ServiceCallback() {
        @Override
        public void onError(ServiceError e, String requestCode) {
            DebugLog.d("devlog", "onError exception:" + e.getMessage() + " | code:" + e.getStateCode());
            if (requestCode.equals(REQUEST_FEED_DETAIL)) {
                MessageSender.send(handler, HANDLE_REQUEST_FEED_DETAIL, "");
            } else if (requestCode.equals(REQUEST_FAVOR_LIST)) {
                DebugLog.log("devlog", "feeddetailFavorite onError");
                // 使用数据库中的点赞信息
                Feed dbFeed = FeedDao.getFeed(XApplication.getContext(), feedId);
                if (dbFeed != null) {
                    feed.setLikeCount(dbFeed.getLikeCount());
                    feed.setDescription(dbFeed.getDescription());
                    MessageSender.send(handler, HANDLE_REFRESH_COMMENTS_ADAPTER, null);
                }
            }
        }

        @Override
        public void onSuccess(String result, String requestCode) {
            AppLog.d(TAG, "onComplete->" + result + ";requestCode-->" + requestCode);
            if (requestCode.equals(REQUEST_FEED_DETAIL)) {
                FeedDetailResponse response = new FeedDetailResponse();
                response.parse(result);
                if (response.getStatus() == 1) {
                    Feed newFeed = response.getFeed();
                    if (feed != null) {
                        // Server data is merged into the already loaded feed when there is one, so
                        // local fields set earlier are kept; otherwise the server feed is used as
                        // is.
                        feed.merge(newFeed);
                    } else {
                        feed = newFeed;
                    }
                    // UI work is posted to the handler rather than done here; a non-success status
                    // posts the server error code instead.
                    MessageSender.sendDelayed(handler, HANDLE_REQUEST_FEED_DETAIL_SUCCESS, 0);
                    feed.refreshData();
                    if (fromSysNotification) {
                        Statistics.notificationEvent.record(feed.getTag());
                    }
                } else {
                    MessageSender.send(handler, HANDLE_REQUEST_FEED_DETAIL, response.getErrorCode());
                }
            } else if (requestCode.equals(REQUEST_FAVOR_LIST)) {
                AppLog.d(TAG, "feeddetailFavorite->" + result);
                FavorListResponse response = new FavorListResponse();
                response.parse(result);
                if (response.getStatus() == 1) {
                    if (response.getData() != null) {
                        Map<String, Object> map = response.getData();
                        List favorites = (List) map.get("favorites");
                        // The totalFavorite entry must be present as an Integer, because it is
                        // unboxed here. The list is cut to 15, stored on the feed and in the
                        // database together with the total, and then redrawn.
                        int totalFavorite = (Integer) map.get("totalFavorite");
                        if (favorites != null && feed != null) {
                            feed.setLikeCount(totalFavorite);
                            List limited = limitFavorList(favorites);
                            feed.setDescription(User.toJsonList(limited));
                            FeedDao.setFavoriteUsers(XApplication.getContext(), feedId, limited, totalFavorite);
                            MessageSender.send(handler, HANDLE_REFRESH_COMMENTS_ADAPTER, null);
                        }
                    }
                } else {
                    // 使用数据库中的点赞信息
                    Feed dbFeed = FeedDao.getFeed(XApplication.getContext(), feedId);
                    // A rejected like-list response falls back to the database values, just as a
                    // request error does.
                    if (dbFeed != null) {
                        feed.setLikeCount(dbFeed.getLikeCount());
                        feed.setDescription(dbFeed.getDescription());
                        MessageSender.send(handler, HANDLE_REFRESH_COMMENTS_ADAPTER, null);
                    }
                }
            }
        }
    };

    /**
     * Runs the UI updates that callbacks and delayed actions post here; it is created when the
     * field is set, on the looper of the thread that built the fragment.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_REQUEST_FEED_DETAIL:
                    // Ends the pull and leaves only pull-down, then shows the error for the code
                    // carried in the message.
                    if (commentList != null) {
                        commentList.onRefreshComplete();
                        commentList.setMode(Mode.PULL_FROM_START);
                    }
                    String code = (String) msg.obj;
                    showRequestError(HANDLE_REQUEST_FEED_DETAIL, code);
                    break;

                case HANDLE_REFRESH_UI:
                    // 首先刷新基本信息
                    AppLog.d(TAG, "HANDLE_REFRESH_UI");
                    refreshUi();
                    break;

                case HANDLE_REQUEST_FEED_DETAIL_SUCCESS:
                    // 请求feed详情成功
                    AppLog.d(TAG, "HANDLE_GET_DETAIL_SUCCESS");

                    // Skips the update when the fragment is no longer alive. Otherwise it shows
                    // the new detail, ends the pull and, 200 ms later, runs refreshUi, which loads
                    // the comments.
                    if (isAlive()) {
                        if (adapter == null) {
                            adapter = new FeedDetailAdapter(getActivity());
                        }
                        adapter.setFeed(feed);
                        adapter.notifyDataSetChanged();

                        // 结束刷新状态
                        commentList.onRefreshComplete();
                        commentList.setMode(Mode.PULL_FROM_START);

                        // 刷新界面及评论
                        MessageSender.sendDelayed(handler, HANDLE_REFRESH_UI, 200);
                    }


                    break;

                case HANDLE_REFRESH_FROM_DB:
                    AppLog.d(TAG,
                            "HANDLE_REFRESH_FROM_DB");
                    // Replaces the feed with the stored copy, without the like reset done on the
                    // first load, and syncs the editor's like button; the result is not kept in
                    // feedLoader.
                    feedRepository.loadFeed(feedId, new DataCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            Feed newFeed = (Feed) data;
                            feed = newFeed;

                            if (adapter == null) {
                                adapter = new FeedDetailAdapter(getActivity());
                            }
                            adapter.setFeed(feed);

                            if (feed != null && commentEditor != null) {
                                // 刷新点赞状态
                                commentEditor.setPinned(feed.isPinned());
                            }

                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(RequestError e) {
                            e.printStackTrace();
                        }
                    });
                    break;

                case HANDLE_SHOW_EDITOR:
                    openCommentEditor();
                    break;

                case HANDLE_SCROLL_COMMENT_LIST:
                    if (commentList != null) {
                        // Jumps to the first comment row. Example: 1 header and 2 photos give 1 +
                        // 2 + 2 = 5; with no feed the offset is -1, so the position is one row
                        // before the headers end.
                        int postion = commentList.getHeaderViewsCount();

                        // 定位到评论第一项
                        int inc = -1;
                        if (feed != null && feed.getPhotos() != null) {
                            inc = feed.getPhotos().size() + 2;
                        }
                        postion += inc;
                        commentList.setSelected(true);
                        commentList.setSelection(postion);
                    }
                    break;

                case HANDLE_REFRESH_COMMENTS_ADAPTER:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case HANDLE_SCROLL_TO_FOOTER:
                    // Same target row as the jump above, but with a smooth scroll that stops 1
                    // pixel from the top.
                    if (commentList != null) {
                        int postion = commentList.getHeaderViewsCount();

                        // 定位到评论第一项
                        int inc = -1;
                        if (feed != null && feed.getPhotos() != null) {
                            inc = feed.getPhotos().size() + 2;
                        }
                        postion += inc;
                        commentList.smoothScrollToPositionFromTop(postion, 1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 刷新评论界面
     */
    public final void refreshAdapter() {
        // Requires the adapter to exist; the comment listeners that call this only fire after the
        // local load has created it.
        adapter.refresh();
    }

    /**
     * 处理back事件
     */
    public final boolean handleBackPressed() {
        // Returns true when the back press was consumed because the editor was open. The keyboard
        // is hidden and the default hint restored if the input is empty.
        boolean processed = false;
        if (commentEditor != null && commentEditor.isExpanded()) {
            AppLog.d(TAG, "debug onBackPressed ");
            commentEditor.hideKeyboard();
            String oldText = XApplication.getXResource().getString(
                    R.string.comment_som_words);
            setEditorText(oldText);
            processed = true;
        }
        return processed;
    }

    /**
     * 处理touch down事件
     *
     * @param y
     * @return
     */
    public final boolean onTouchDown(float y) {
        // Returns true when the editor handled the touch at this y, in which case the empty input
        // falls back to the default hint; false leaves the event to the caller.
        boolean processed = false;
        if (commentEditor != null && commentEditor.handleTouchDown(y)) {
            AppLog.d(TAG, "onTouchDown true");
            // 初始化editor text
            String oldText = XApplication.getXResource().getString(
                    R.string.comment_som_words);
            setEditorText(oldText);
            processed = true;
        } else {
            AppLog.d(TAG, "onTouchDown false");
        }
        return processed;
    }

    /**
     * 隐藏评论框
     */
    public final void hideCommentEditor() {
        if (commentEditor != null) {
            commentEditor.hideKeyboard();
        }
    }

    @Override
    public final void dataModelUpdate(int key, Object... obj) {
        AppLog.d(TAG, "dataModelUpdate");
        // For MESSAGE_SEND_PHOTO, obj holds the feed id as an Integer, then the text and the photo
        // path. Only a message for this feed sends the photo comment, the same way the remark
        // action does, and then clears the action.
        switch (key) {
            case MESSAGE_SEND_PHOTO: {
                int group = (Integer) obj[0];
                if (group == Integer.parseInt(feedId)) {
                    remarkContent = (String) obj[1];
                    remarkPhotoPath = (String) obj[2];
                    Comment photo = buildComment(remarkContent, remarkPhotoPath);
                    sendComment(photo, true);
                    commentEditor.clear();
                    action = "";
                }
                break;
            }
            default:
                break;
        }
    }

}
