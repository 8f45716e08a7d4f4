/*
 * Shows a user's profile page: a header with the user's details above two swipeable list pages, a
 * photo grid and a timeline, both filled by paged server requests. onCreate reads the target from
 * the arguments as either a user id or a nickname. refresh then sends the user-info request and
 * the request for the current page through ServiceManager. requestCallback turns each response
 * into a handler message, chosen by its action string, so every view update happens in
 * handler.handleMessage. Broadcasts, a content observer on the user table and a feed listener
 * trigger reloads. On the signed-in user's own page, camera or album picks go through a crop
 * activity and PhotoUploadManager, whose callbacks come back to the handler to show the new cover
 * or portrait.
 */
package cn.dradaria.neoshare.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.config.AppDirs;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.discovery.model.ContestPost;
import cn.dradaria.neoshare.stats.StatsReporter;
import cn.dradaria.neoshare.upload.CoverUploadResult;
import cn.dradaria.neoshare.upload.PhotoUploadListener;
import cn.dradaria.neoshare.upload.PhotoUploadManager;
import cn.dradaria.neoshare.upload.PhotoUploadTask;
import cn.dradaria.neoshare.upload.PhotoUploader;
import cn.dradaria.neoshare.upload.PortraitUploadResult;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedManager;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.service.ServiceManager;
import cn.dradaria.neoshare.service.request.LoginCallback;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.request.ResponseWrapper;
import cn.dradaria.neoshare.service.response.TimelineFeedResponse;
import cn.dradaria.neoshare.service.response.UserInfoResponse;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.service.db.UserDatabase;
import cn.dradaria.neoshare.service.parser.FeedListResponse;
import cn.dradaria.neoshare.service.parser.ResponseParser;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.CropUtils;
import cn.dradaria.neoshare.utils.FileUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHelper;
import cn.dradaria.neoshare.utils.UserCacheManager;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.JoinButtonBar;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshForVPListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

@Deprecated
public class ProfileInfoFragment extends Fragment implements PhotoUploadListener {

    /**
     * The loaded profile, taken from a successful user-info response or from the local user table.
     * The upload branches and the private-chat click read it.
     */
    User user;
    /**
     * Id of the profile being shown. It can start empty when the page opens by nickname, and it is
     * filled once the nickname lookup or the user-info response returns the user. The value "-1"
     * counts as no id, as hasUserId shows.
     */
    String userId = null;

    /**
     * Built once in onCreate and registered on the host activity there; onDestroy unregisters it.
     */
    private BroadcastReceiver receiver;
    private String nickName = null;
    // 0 = identified by user id, 1 = identified by nickname
    private int identityType = -1;

    /**
     * Output file of the latest crop request. The crop result uploads only when this is non-empty,
     * so a failed storage check, which yields "", skips the upload.
     */
    private String lastPhotoPath;
    /**
     * Id of the upload this fragment started. Every PhotoUploadListener callback compares against
     * it, so results for other tasks on the shared manager are ignored.
     */
    private String uploadTaskId;
    /**
     * Shown while a cover or portrait upload runs. dismissProgress closes it and sets it to null,
     * so a second dismiss does nothing.
     */
    private Dialog progressDialog;

    /**
     * Inflated on the first onCreateView and reused after that. A later call first detaches it
     * from its old parent, because a view can have only one parent.
     */
    private View rootView = null;

    /**
     * A single loading, empty and error view shared by both pages. That is why the failure
     * branches hide it when the failing page is not the one on screen.
     */
    LoadingView loadingView;

    /**
     * The page on screen. It decides which request refresh, load-more, the feed listener and the
     * refresh broadcast send: page 0 is grid, page 1 is timeline.
     */
    ViewMode viewMode = ViewMode.grid;

    private LinearLayout privateChatView;

    private JoinButtonBar pullHelper;

    /**
     * True when the profile is the signed-in user's own. onCreate sets it by comparing the id or
     * nickname with LoginUtils. It controls which broadcasts are registered, the writes to the
     * stored login profile, the feed listener and whether upload results are shown.
     */
    private boolean isSelf = true;

    /**
     * The two pager pages. Their order in pullListViews gives the page indexes: grid is 0 and
     * timeline is 1.
     */
    PullToRefreshForVPListView gridList;
    PullToRefreshForVPListView timelineList;

    /**
     * Backing list of timelineAdapter. The handler clears, fills and appends to this same list in
     * place, so the adapter sees the changes once notified.
     */
    ArrayList<Feed> timelineFeeds;
    /**
     * Handed to gridAdapter when the adapter is built. Its size decides the empty hint, the error
     * toasts and the load-more cursor.
     */
    private ArrayList<ContestPost> gridFeeds;

    ProfileInfoHeadView headView;

    FeedAdapter gridAdapter;

    TimelineAdapter timelineAdapter;

    /**
     * Watches the user table and reacts only to changes whose userId query parameter equals the
     * shown id.
     */
    private ContentObserver userIdObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            String id = uri.getQueryParameter("userId");
            DebugLog.info("ProfileInfoFragment", "CO-->onChange 1 id = " + id);
            if (TextUtils.isEmpty(userId) == false && userId.equals(id)) {
                DebugLog.info("ProfileInfoFragment",
                        "CO-->userId id equal,go on");
                // Any pending refresh is removed before a new one is queued, so a burst collapses
                // into one database read. For example, five notifications 100 ms apart cause a
                // single MSG_UPDATE_DB, 450 ms after the last one.
                if (handler.hasMessages(MSG_UPDATE_DB)) {
                    handler.removeMessages(MSG_UPDATE_DB);
                }
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DB, 450);
            }
            DebugLog.info("ProfileInfoFragment", "CO-->userId id not equal.");
        }
    };

    /**
     * Message codes the handler switches on. They must stay distinct and non-zero, because
     * requestCallback leaves what at 0 for responses it does not map, and 0 falls to the default
     * branch.
     */
    private static final int MSG_REQUEST_GRID_FEEDS_SUCC = 7;

    private static final int MSG_REQUEST_GRID_FEEDS_FAILED = 8;

    private static final int MSG_REQUEST_USERINFO_SUCCESS = 2;

    private static final int MSG_REQUEST_USERINFO_FAILED = 3;

    private static final int MSG_REQUEST_GRID_FEEDS_LOADMORE_SUCC = 9;

    private static final int MSG_REQUEST_GRID_FEEDS_LOADMORE_FAILED = 10;

    private static final int MSG_UPDATE_DB = 22;

    private static final int MSG_REQUEST_TIMELINE_FEEDS_SUCC = 26;

    private static final int MSG_REQUEST_TIMELINE_FEEDS_FAILED = 25;

    private static final int MSG_REQUEST_TIMELINE_LOAD_MORE_SUCC = 28;

    private static final int MSG_REQUEST_TIMELINE_LOAD_MORE_FAILED = 27;

    protected static final int MSG_DISMISS_PROFILE_PROGRESS = 20;
    protected static final int MSG_SHOW_PROFILE_PROGRESS = 21;
    private static final int MSG_REQUEST_NICKNAME_SUC = 32;
    private static final int MSG_REQUEST_NICKNAME_FAILED = 33;

    /**
     * Every UI change from request results, database refreshes and upload outcomes runs here;
     * requestCallback and the upload listener only post messages. Because it is created in a field
     * initializer, it uses the looper of the thread that constructs the fragment.
     */
    Handler handler = new Handler() {

        @Override
        public final void handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();
            String error = b.getString("action");
            switch (msg.what) {
                // The nickname lookup only resolves the id. loadUserInfo then asks for the full
                // profile by that id, and the success message for that request finishes setting up
                // the page.
                case MSG_REQUEST_NICKNAME_SUC:
                    gridList.onRefreshComplete();
                    timelineList.onRefreshComplete();
                    if (msg.obj != null) {
                        ResponseWrapper response = (ResponseWrapper) msg.obj;
                        User user = (User) response.getData();

                        if (user != null) {
                            userId = user.getUserId();
                            loadUserInfo();
                        }
                    }
                    break;
                // A failed lookup only stops the pull-to-refresh indicators; whatever the page
                // already shows stays.
                case MSG_REQUEST_NICKNAME_FAILED:
                case MSG_REQUEST_USERINFO_FAILED:
                    gridList.onRefreshComplete();
                    timelineList.onRefreshComplete();
                    break;

                case MSG_REQUEST_USERINFO_SUCCESS: {
                    gridList.onRefreshComplete();
                    timelineList.onRefreshComplete();
                    User user = null;
                    if (msg.obj != null) {
                        user = (User) msg.obj;
                    }

                    // The head-changed broadcast reaches this fragment's own receiver later, and
                    // its task runs 100 ms after that. That task reads the avatar URL the lines
                    // below store.
                    if (user != null) {
                        // ----------- update user info, header view and post
                        // number --------------
                        XApplication.getContext().sendBroadcast(
                                new Intent(
                                        "cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD"));
                        // Only the signed-in user's own profile is copied into LoginUtils. Avatar,
                        // cover and labels are written only when present, so a missing value keeps
                        // the stored one; nickname, signature and location are written as
                        // received. Counts are stored as strings, for example 12 becomes "12".
                        if (userId != null && isSelf) {
                            // update shared preference, we can get it latter.
                            LoginUtils.setNickName(XApplication.getContext(),
                                    user.getNickName());
                            LoginUtils.setFollowerCount(
                                    XApplication.getContext(),
                                    user.getFollowerCount() + "");
                            LoginUtils.setFollowingCount(
                                    XApplication.getContext(),
                                    user.getFollowingCount() + "");
                            LoginUtils
                                    .setFeedCount(
                                            XApplication.getContext(),
                                            user.getFeedCount() + "");
                            LoginUtils.setFansCount(
                                    XApplication.getContext(),
                                    user.getFansCount() + "");
                            LoginUtils.setSignature(
                                    XApplication.getContext(),
                                    user.getSignature());
                            if (user.getAvatarUrl() != null) {
                                LoginUtils.setAvatarUrl(
                                        XApplication.getContext(),
                                        user.getAvatarUrl());
                            }
                            String coverUrl = user.getCoverUrl();
                            if (coverUrl != null) {
                                LoginUtils.setCoverUrl(
                                        XApplication.getContext(), coverUrl);
                            }
                            if (user.getLabels() != null) {
                                LoginUtils.setLabels(XApplication.getContext(),
                                        user.getLabels());
                            }

                            LoginUtils.setLocation(XApplication.getContext(),
                                    user.getLocation());
                            updateUserView(user);
                        } else {
                            updateUserView(user);
                        }
                        ProfileInfoFragment.this.user = user;

                        headView.bindUser(user);

                    } else {
                        // With no user in the response, the page falls back to the local user
                        // table's copy, if there is one.
                        String id = userId;
                        User dbUser = UserDao.queryUserById(
                                XApplication.getContext(), id);
                        if (dbUser != null) {
                            ProfileInfoFragment.this.user = dbUser;
                            updateUserView(dbUser);
                        }
                    }

                    // Whatever the source of the user, an empty id is filled from it. When the
                    // page opened by nickname (identityType 1), this is the first point with a
                    // usable id. The type then flips to 0 and the current page's feeds are
                    // requested once; later successes skip this step.
                    if (ProfileInfoFragment.this.user != null) {
                        if (TextUtils.isEmpty(userId)) {
                            userId = ProfileInfoFragment.this.user.getUserId();
                        }

                        if (hasUserId()) {
                            if (identityType == 1) {
                                identityType = 0;
                                if (viewMode == ViewMode.grid) {
                                    requestGridPhotos(null,
                                            "REFRESH_GRID_FEED");
                                } else if (viewMode == ViewMode.timeline) {
                                    requestTimelineFeeds(
                                            null,
                                            "request_timeline_feed_new");
                                }
                            }

                            if (!isSelf) {
                                headView.updateFollowState();
                            }
                        }
                    }

                    // The private-chat bar appears only on another user's page with a real id, and
                    // each list gets the bar so it can drive it while scrolling. The click checks
                    // the activity again because it can fire while the host is finishing.
                    if (ProfileInfoFragment.this.user != null && hasUserId() && !isSelf) {
                        pullHelper.show();
                        privateChatView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Activity activity = getActivity();
                                if (activity == null
                                        || activity.isFinishing()) {
                                    return;
                                }
                                Intent intent = new Intent(activity,
                                        WorkingMessageListActivity.class);
                                intent.putExtra("talker", ProfileInfoFragment.this.user);
                                activity.startActivity(intent);
                            }
                        });
                        for (PullToRefreshForVPListView listView : pullListViews) {
                            listView.setJoinButtonBar(pullHelper);
                        }
                    } else {
                        pullHelper.hide();
                    }
                }
                    break;

                // Grid pages are treated as 18 items long. A full page enables both pull
                // directions; a shorter one stops loading at the end. For example, 12 items give
                // pull-from-start plus load complete, and 18 items give BOTH. The list is scrolled
                // back to the top.
                case MSG_REQUEST_GRID_FEEDS_SUCC:
                    loadingView.hideLoading();
                    gridList.onRefreshComplete();
                    if (msg.obj != null) {
                        ArrayList<ContestPost> feedList = (ArrayList<ContestPost>) msg.obj;
                        if (feedList != null) {
                            gridAdapter.setItems(feedList);
                            int count = feedList.size();
                            if (count == 0) {
                                gridList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else if (count < 18) {
                                gridList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                gridList.setLoadComplete();
                            } else {
                                gridList.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                            gridList.setSelection(0);
                        }
                    }
                    // Inside the tabbed host, the empty state invites the user to share a post;
                    // anywhere else it shows a plain no-posts message.
                    if (gridFeeds.size() == 0) {
                        if (getActivity() != null
                                && getActivity() instanceof FragmentTabsActivity) {
                            loadingView.showEmptyHint(R.string.hint_share_feed);
                        } else {
                            loadingView
                                    .showEmptyMessage(R.string.no_feed_publish);
                        }

                    }
                    gridAdapter.notifyDataSetChanged();
                    break;
                // The error picture is set only when the grid has nothing to show. Because
                // loadingView is shared, it is hidden when the timeline page is on screen.
                case MSG_REQUEST_GRID_FEEDS_FAILED: {
                    gridList.onRefreshComplete();
                    int number = gridFeeds.size();
                    if (number == 0) {
                        loadingView.setErrorDrawable(R.drawable.net_error);
                        loadingView.setErrorText(XApplication.getXResource()
                                .getString(R.string.detail_network_error));
                        if (viewMode != ViewMode.grid) {
                            loadingView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // With fewer than 18 items, a toast appears unless the id is "-1". For
                    // example, an empty id or "42" shows the toast, while "-1" does not, because
                    // hasUserId is false.
                    if (number < 18) {
                        if (TextUtils.isEmpty(userId)) {
                            ToastUtil.show(R.string.detail_network_error);
                        } else {
                            if (hasUserId()) {
                                ToastUtil.show(R.string.detail_network_error);
                            }
                        }
                    }
                }
                    break;

                // Appends one page. A page shorter than 18, an empty list or a missing list marks
                // the end, so no further load-more is triggered.
                case MSG_REQUEST_GRID_FEEDS_LOADMORE_SUCC:
                    gridList.onRefreshComplete();
                    if (null != msg.obj) {
                        ArrayList<ContestPost> list = (ArrayList<ContestPost>) msg.obj;
                        int size = list.size();
                        if (size > 0) {
                            gridAdapter.appendItems(list);
                            gridAdapter.notifyDataSetChanged();
                            if (size < 18) {
                                gridList.setLoadComplete();
                            }
                        } else {
                            gridList.setLoadComplete();
                        }
                    } else {
                        gridList.setLoadComplete();
                    }
                    break;
                // If the list never reached a full page, load-more is turned off. Otherwise the
                // footer returns to ready so the user can pull again to retry.
                case MSG_REQUEST_GRID_FEEDS_LOADMORE_FAILED: {
                    gridList.onRefreshComplete();
                    int count = gridFeeds.size();
                    if (count < 18) {
                        gridList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        gridList.setLoadReady();
                    }
                }
                    break;
                // Reruns the database read scheduled by userIdObserver; if the shown user is not
                // found, nothing changes.
                case MSG_UPDATE_DB: {
                    DebugLog.info("ProfileInfoFragment",
                            "ct-->refresh UserInfo From Db.");
                    String id = userId;
                    User u = UserDao.queryUserById(XApplication.getContext(), id);
                    if (u != null) {
                        user = u;
                        updateUserView(u);
                    }
                }
                    break;
                // Both codes share this branch. A null obj means the upload failed or was
                // cancelled: the dialog closes and the failure toast shows. A set obj is the
                // upload result. photoType, recorded in cropPhoto, decides the cast: 0 reads a
                // CoverUploadResult and 1 a PortraitUploadResult. On success the dialog stays up
                // until an image-loader callback closes it, and the new URL is stored on user and
                // bound to the header again.
                case MSG_DISMISS_PROFILE_PROGRESS:
                case MSG_SHOW_PROFILE_PROGRESS:
                    DebugLog.debug("ProfileInfoFragment", "------------>msg cover: " + msg.what);
                    if (user != null && isSelf) {   /*check current user is the login user or not*/
                        if (photoType == 0) {
                            if (msg.obj == null) {
                                dismissProgress();
                            }
                            if (msg.obj != null) {
                                String url = ((CoverUploadResult) msg.obj)
                                        .getUrl();
                                ImageView cover = headView.getCoverView();
                                imageLoader.displayImage(url, cover,
                                        AppUtils.coverOptions(),
                                        new SimpleImageLoadingListener() {
                                            @Override
                                            public void a(View view) {
                                                dismissProgress();
                                            }

                                            @Override
                                            public void onLoadingComplete(String s,
                                                    View view,
                                                    Bitmap bitmap) {
                                                dismissProgress();
                                            }

                                            @Override
                                            public void onLoadingStarted() {

                                            }

                                            @Override
                                            public void b(
                                                    View view) {
                                                dismissProgress();
                                            }
                                        });
                                user.setCoverUrl(url);
                                headView.bindUser(user);
                            } else {
                                ToastUtil.show(XApplication.getXResource()
                                        .getString(R.string.update_cover_fail));
                            }
                        } else if (photoType == 1) {
                            if (msg.obj == null) {
                                dismissProgress();
                            }
                            if (msg.obj != null) {
                                String url = ((PortraitUploadResult) msg.obj)
                                        .getUrl();
                                CircleView portraitView = headView
                                        .getPortraitView();
                                imageLoader.displayImage(url, portraitView,
                                        AppUtils.portraitOptions(),
                                        new SimpleImageLoadingListener() {
                                            @Override
                                            public void a(View view) {
                                                dismissProgress();
                                            }

                                            @Override
                                            public void onLoadingComplete(String s,
                                                    View view,
                                                    Bitmap bitmap) {
                                                dismissProgress();
                                            }

                                            @Override
                                            public void onLoadingStarted() {

                                            }

                                            @Override
                                            public void b(
                                                    View view) {
                                                dismissProgress();
                                            }
                                        });
                                user.setAvatarUrl(url);
                                headView.bindUser(user);
                            } else {
                                ToastUtil.show(XApplication.getXResource()
                                        .getString(
                                                R.string.update_portrait_fail));
                            }
                        }
                    }
                    break;
                // An empty or missing result leaves the current timeline untouched. Timeline pages
                // are treated as 8 items long: fewer than 8 marks the end, and 8 or more enables
                // both pull directions. For example, 5 feeds replace the list and mark it
                // complete.
                case MSG_REQUEST_TIMELINE_FEEDS_SUCC:
                    loadingView.hideLoading();
                    timelineList.onRefreshComplete();

                    if (msg.obj != null) {
                        ArrayList<Feed> feeds = (ArrayList<Feed>) msg.obj;
                        if (feeds != null && feeds.size() > 0) {
                            timelineFeeds.clear();
                            timelineFeeds.addAll(feeds);

                            int count = feeds.size();
                            if (count == 0) {
                                timelineList
                                        .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else if (count < 8) {
                                timelineList.setLoadComplete();
                            } else {
                                timelineList.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                            timelineList.setSelection(0);
                        }
                    }
                    if (timelineFeeds.size() == 0) {
                        if (getActivity() != null
                                && getActivity() instanceof FragmentTabsActivity) {
                            loadingView.showEmptyHint(R.string.hint_share_feed);
                        } else {
                            loadingView
                                    .showEmptyMessage(R.string.no_feed_publish);
                        }

                    }
                    timelineAdapter.notifyDataSetChanged();
                    break;
                // Same as the grid failure, but with the timeline's page size of 8. loadingView is
                // hidden when the grid page is the one on screen.
                case MSG_REQUEST_TIMELINE_FEEDS_FAILED: {
                    timelineList.onRefreshComplete();
                    int number = timelineFeeds.size();
                    if (number == 0) {
                        loadingView.setErrorDrawable(R.drawable.net_error);
                        loadingView.setErrorText(XApplication.getXResource()
                                .getString(R.string.detail_network_error));
                        if (viewMode != ViewMode.timeline) {
                            loadingView.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (number < 8) {
                        if (TextUtils.isEmpty(userId)) {
                            ToastUtil.show(R.string.detail_network_error);
                        } else {
                            if (hasUserId()) {
                                ToastUtil.show(R.string.detail_network_error);
                            }
                        }
                    }
                }
                    break;
                // Appends the next timeline page. Fewer than 8 items, an empty list or a missing
                // list marks the end.
                case MSG_REQUEST_TIMELINE_LOAD_MORE_SUCC:
                    timelineList.onRefreshComplete();
                    if (null != msg.obj) {
                        ArrayList<Feed> list = (ArrayList<Feed>) msg.obj;
                        int size = list.size();
                        if (size > 0) {
                            timelineFeeds.addAll(list);
                            timelineAdapter.notifyDataSetChanged();
                            if (size < 8) {
                                timelineList.setLoadComplete();
                            }
                        } else {
                            timelineList.setLoadComplete();
                        }
                    } else {
                        timelineList.setLoadComplete();
                    }
                    break;
                // If fewer than 8 items were ever loaded, load-more is turned off; otherwise the
                // footer goes back to ready so the user can retry.
                case MSG_REQUEST_TIMELINE_LOAD_MORE_FAILED: {
                    timelineList.onRefreshComplete();
                    int cnt = timelineFeeds.size();
                    if (cnt < 8) {
                        timelineList
                                .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        timelineList.setLoadReady();
                    }
                }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Type 0 takes the id from the arguments; an empty id falls back to the signed-in user's id.
     * Type 1 takes the nickname; an empty one falls back to the user's own nickname. isSelf
     * compares the value with the stored login. Without arguments, identityType stays -1, userId
     * stays null and isSelf stays true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (null != args) {
            identityType = args.getInt("profile_identity_type");
            if (identityType == 0) {
                userId = args.getString("profile_identity_value");
                DebugLog.debug("profile", "------->userId: " + userId);
                if (TextUtils.isEmpty(userId)) {
                    userId = LoginUtils.getUserId(XApplication.getContext());
                }
                isSelf = LoginUtils.getUserId(XApplication.getContext()).equals(userId);
            } else if (identityType == 1) {
                nickName = args.getString("profile_identity_value");
                if (TextUtils.isEmpty(nickName)) {
                    nickName = LoginUtils.getNickName(XApplication.getContext());
                }
                isSelf = LoginUtils.getNickName(XApplication.getContext()).equals(nickName);
            }

            if (user != null) {
                if (TextUtils.isEmpty(userId)) {
                    userId = user.getUserId();
                }
                if (hasUserId()) {
                    if (identityType == 1) {
                        identityType = 0;
                        if (viewMode == ViewMode.grid) {
                            requestGridPhotos(null, "REFRESH_GRID_FEED");
                        } else if (viewMode == ViewMode.timeline) {
                            requestTimelineFeeds(null,
                                    "request_timeline_feed_new");
                        }
                    }

                    if (!isSelf) {
                        headView.updateFollowState();
                    }
                }
            }
        }

        // These lists must exist before onCreateView hands them to the adapters.
        gridFeeds = new ArrayList<>();
        timelineFeeds = new ArrayList<>();

        // Dispatches by action. Follower changes reload the user. Profile edits and head changes
        // are handled only on the user's own page, after a 100 ms delay. A login change takes the
        // new id when hosted in the tabbed activity, then refreshes. The refresh action starts
        // pull-to-refresh on the current page. A photo deletion removes the post from both lists.
        // Mobile binding refreshes the header.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("UPDATE_FOLLOWERS".equals(action)) {
                        loadUserInfo();
                    } else if ("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO".equals(action)) {
                        if (!TextUtils.isEmpty(userId) &&
                                userId.equals(LoginUtils.getUserId(context))) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadUserInfo();
                                }
                            }, 100);
                        }
                    } else if ("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD".equals(action)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(userId) &&
                                        userId.equals(LoginUtils.getUserId(XApplication.getContext())) && headView.getPortraitView() != null) {
                                    imageLoader.displayImage(LoginUtils.getAvatarUrl(XApplication.getContext()),
                                            headView.getPortraitView(), AppUtils.portraitOptions(), null);
                                }
                            }
                        }, 100);
                    } else if ("LOGIN_STATUS_CHANGED".equals(action)) {
                        if (getActivity() != null
                                && getActivity() instanceof FragmentTabsActivity) {
                            userId = LoginUtils.getUserId(XApplication.getContext());
                        }
                        refresh();
                    } else if ("ACTION_FRAGMENT_FRESH3"
                            .equals(action)) {
                        DebugLog.verbose("ProfileInfoFragment", "onReceive ACTION_FRAGMENT_FRESH");
                        if (viewMode == ViewMode.grid) {
                            gridList.startRefresh();
                        } else if (viewMode == ViewMode.timeline) {
                            timelineList.startRefresh();
                        }
                    } else if ("PHOTO_CHANGE".equals(action)) {
                        String type = intent.getStringExtra("type");
                        if ("photo_delete".equals(type)) {
                            String feedId = intent.getStringExtra("feed_id");
                            DebugLog.debug("ProfileInfoFragment",
                                    "--------------->onReceive feedId: " + feedId);
                            loadUserInfo();

                            // Removal works only if ContestPost and Feed equality matches these
                            // id-only instances. Integer.valueOf throws NumberFormatException when
                            // feed_id is not a decimal integer.
                            ContestPost feed = new ContestPost(Integer
                                    .valueOf(feedId));
                            if (gridAdapter != null) {
                                gridAdapter.removeItem(feed);
                                gridAdapter.notifyDataSetChanged();
                            }

                            Feed _feed = new Feed(feedId);
                            timelineFeeds.remove(_feed);
                            if (timelineAdapter != null) {
                                timelineAdapter.notifyDataSetChanged();
                            }
                        }
                    } else if ("bind_mobile".equals(action)) {
                        headView.refreshBindState();
                    }
                }
            };
        }

        // Another user's page listens only for login changes and the page-refresh action; the
        // other actions concern the signed-in user.
        IntentFilter filter = new IntentFilter();
        if (isSelf) {
            filter.addAction("UPDATE_FOLLOWERS");
            filter.addAction("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO");
            filter.addAction("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD");
            filter.addAction("MESSAGE_NEW_FANS");
            filter.addAction("PHOTO_CHANGE");
            filter.addAction("add_friend_guid");
            filter.addAction("bind_mobile");
            filter.addAction("label_display_mode_changed");
        }

        filter.addAction("LOGIN_STATUS_CHANGED");
        filter.addAction("ACTION_FRAGMENT_FRESH3");

        // Registered on the activity, so the receiver lives until onDestroy, not just until
        // onDestroyView.
        getActivity().registerReceiver(receiver, filter);

        if (isSelf) {
            FeedManager.INSTANCE.addListener(feedListener);
            UserCacheManager.getInstance().start();
        }
    }

    /**
     * Called from upload callbacks and image-loader callbacks; it does nothing when no dialog is
     * open.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // On a repeat call, the view built earlier is returned without rebuilding the lists or
        // sending a new refresh.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.profile_fragment, null);
            privateChatView = (LinearLayout) rootView.findViewById(R.id.private_chat);
            pullHelper = new JoinButtonBar(privateChatView);
            headView = (ProfileInfoHeadView) rootView
                    .findViewById(R.id.profile_head_view);

            // The header height keeps a 1080:600 ratio to the screen width. For example, 1080 px
            // gives 600 and 720 px gives 400. In immersive mode, on versions above KitKat, the
            // status bar height is added.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int headHeight = screenWidth * 600 / 1080;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                boolean isImmersiveMode = LoginUtils.isImmersiveMode();
                if (isImmersiveMode) {
                    View  immersiveStatusBar = rootView.findViewById(R.id.immersive_status_bar);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)immersiveStatusBar.getLayoutParams();
                    layoutParams.height = XApplication.getXResource()
                            .getDimensionPixelSize(R.dimen.dimen_370);
                    immersiveStatusBar.setLayoutParams(layoutParams);
                    headHeight += XApplication.getStatusBarHeight();
                    DebugLog.debug("profile","-------->height: " + XApplication.getStatusBarHeight());
                    immersiveStatusBar.setVisibility(View.VISIBLE);
                }
            }

            // offset1 is where the header ends. offset2 adds the tab bar's top and height, giving
            // where list content begins; the tab bar's top depends on isSelf. The grid list is
            // pushed a further dimen_36 below offset2.
            float offset1 = (float)headHeight;
            int tabViewTop =
                    XApplication.getXResource().getDimensionPixelSize(
                            isSelf ? R.dimen.dimen_495 : R.dimen.dimen_609);
            int tabViewHeight =
                    XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_96);
            float offset2 = offset1 + tabViewTop + tabViewHeight;

            headView.init(this, offset1, floatBarListener, isSelf);

            // Both lists share listListener, which moves the header while they scroll. The
            // timeline list has its top refresh disabled.
            gridAdapter = new FeedAdapter<>(XApplication.getContext(), gridFeeds);
            gridList = new PullToRefreshForVPListView(XApplication.getContext(), listListener);
            timelineList = new PullToRefreshForVPListView(XApplication.getContext(), listListener);
            timelineList.disableTopRefresh();
            timelineAdapter = new TimelineAdapter(getActivity(), timelineFeeds);
            gridList.setAdapter(gridAdapter);
            timelineList.setAdapter(timelineAdapter);

            // This order sets the page indexes that ProfilePagerAdapter, onPageSelected and
            // floatBarListener rely on: 0 is grid and 1 is timeline.
            pullListViews.add(gridList);
            pullListViews.add(timelineList);

            View headLoadingView = rootView.findViewById(R.id.head_loading_view);
            int gridHeadHeight = getResources()
                    .getDimensionPixelSize(R.dimen.dimen_6);
            gridList.setHeaderOffset((int) offset2 +
                    XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36));
            timelineList.setHeaderOffset((int)offset2);
            // Each list also gets the shared loading header, refreshListener, and the header view
            // as its offset listener, and each starts in pull-from-start mode.
            for (PullToRefreshForVPListView pull : pullListViews) {
                pull.setHeaderView(headLoadingView);
                pull.setOnRefreshListener(refreshListener);
                pull.setHeadOffsetListener(headView);
                pull.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }

            viewPager = (NeoViewPager) rootView.findViewById(R.id.vp_viewPager);
            ProfilePagerAdapter adapter;
            adapter = new ProfilePagerAdapter();
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(pageChangeListener);

            // The bottom margin depends on isSelf, so the same view sits at a different height on
            // one's own page and on another user's page.
            loadingView = (LoadingView) rootView.findViewById(R.id.post_loading_view);
            FrameLayout.LayoutParams vParams = (FrameLayout.LayoutParams)loadingView.getLayoutParams();
            if (isSelf) {
                vParams.bottomMargin = XApplication.getXResource()
                        .getDimensionPixelSize(R.dimen.dimen_45);
            } else {
                vParams.bottomMargin = XApplication.getXResource()
                        .getDimensionPixelSize(R.dimen.dimen_165);
            }
            loadingView.setLayoutParams(vParams);
            loadingView.setSpinnerDrawable(R.drawable.nubia_res_spinner_48_inner_holo);
            loadingView.setErrorDrawable(R.drawable.failed);

            // With a stored login, the first refresh waits for ServiceManager's login callback,
            // and a failed login stops the spinner. Without a login, refresh runs at once.
            if (LoginUtils.isLoggedIn(XApplication.getContext())) {
                ServiceManager.INSTANCE.addLoginCallback(new LoginCallback() {
                    @Override
                    public void onLogin() {
                        refresh();
                    }

                    @Override
                    public void onLoginFailed() {
                        loadingView.stopLoading();
                    }
                });
            } else {
                refresh();
            }
        }

        // Registered on every onCreateView and matched by the unregister calls in onDestroyView,
        // both for the observer and for the header's cache registration.
        XApplication.getContext().getContentResolver()
                .registerContentObserver(UserDatabase.UserColumns.CONTENT_URI,
                        true, userIdObserver);
        UserCacheManager.getInstance().register(headView);
        return rootView;
    }


    private NeoViewPager viewPager;
    private ArrayList<PullToRefreshForVPListView> pullListViews =
            new ArrayList<PullToRefreshForVPListView>();
    ImageLoader imageLoader = ImageLoaderHelper.getImageLoader();

    private int gridSpan = 3;

    /**
     * Reloads the profile, then the page on screen; pull-to-refresh, login changes and the first
     * view creation all come through here.
     */
    public final void refresh() {
        loadUserInfo();

        loadCurrentFeeds();
    }

    /**
     * Does nothing without a real id. The spinner shows only when the current page is empty, so a
     * refresh over existing items keeps them visible.
     */
    private void loadCurrentFeeds() {
        if (hasUserId()) {
            if (viewMode == ViewMode.grid) {
                if (gridFeeds.size() == 0) {
                    loadingView.showLoading();
                }
                requestGridPhotos(null,
                        "REFRESH_GRID_FEED");
            } else if (viewMode == ViewMode.timeline) {
                if (timelineFeeds.size() == 0) {
                    loadingView.showLoading();
                }
                requestTimelineFeeds(null,
                        "request_timeline_feed_new");
            }
        }
    }


    /**
     * Prefers the id and falls back to the nickname; with neither, no request is sent. A request
     * by id also tells UserCacheManager that this user changed.
     */
    final void loadUserInfo() {
        String tokenId = LoginUtils.getToken(XApplication.getContext());
        if (hasUserId()) {
            ServiceManager.INSTANCE.requestUserProfile(tokenId, userId,
                    "requestUserInfo", requestCallback);
            UserCacheManager.getInstance().notifyUserChanged(userId);
        } else if (!TextUtils.isEmpty(nickName)) {
            ServiceManager.INSTANCE.requestUserByNickName(tokenId, nickName,
                    "requestUserInfoByNickName", requestCallback);
        }
    }

    /**
     * A null feedId asks for the first page, and a post id asks for the page after that post. The
     * action string tags the response so requestCallback can route it.
     */
    private void requestGridPhotos(String feedId, String action) {
        String tokenId = LoginUtils.getToken(XApplication.getContext());
        DebugLog.info("ProfileInfoFragment", "getUserGridPostPhoto feedId = " + feedId
                + " mUserId:" + userId);
        ServiceManager.INSTANCE.requestGridFeeds(tokenId, userId,
                feedId, action, requestCallback);
    }

    /**
     * Unlike the grid request, this call passes no token.
     */
    private void requestTimelineFeeds(String feedId,
            String action) {
        ServiceManager.INSTANCE.requestTimelineFeeds(userId, feedId, action, requestCallback);
    }


    private RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onStart(String action) {

        }

        // Each known action whose response code is 1 becomes its success message, and feed actions
        // with any other code become failures. Unknown actions, and user lookups with a code other
        // than 1, leave what at 0, which the handler's default branch ignores.
        @Override
        public void onSuccess(String data, String action) {
            Message msg = handler.obtainMessage();

            if (action.equals("requestUserInfo")) {
                UserInfoResponse response = new UserInfoResponse();
                response.parse(data);
                Log.e("profile", "-------->data:" + data);
                if (response.getCode() == 1) {
                    msg.what = MSG_REQUEST_USERINFO_SUCCESS;
                    msg.obj = response.getUser();
                }
            } else if (action.equals("requestUserInfoByNickName")) {
                ResponseWrapper response = ResponseParser.parse(data);
                if (response.getCode() == 1) {
                    msg.what = MSG_REQUEST_NICKNAME_SUC;
                    msg.obj = response;
                }
            } else if ("REFRESH_GRID_FEED".equals(action)) {
                FeedListResponse response1 = new FeedListResponse();
                response1.parse(data);
                if (response1.getCode() == 1) {
                    msg.what = MSG_REQUEST_GRID_FEEDS_SUCC;
                    msg.obj = response1.getFeeds();
                } else {
                    msg.what = MSG_REQUEST_GRID_FEEDS_FAILED;
                }
            } else if ("LOAD_MORE_GRID_FEED".equals(action)) {
                FeedListResponse response1 = new FeedListResponse();
                response1.parse(data);
                if (response1.getCode() == 1) {
                    msg.what = MSG_REQUEST_GRID_FEEDS_LOADMORE_SUCC;
                    msg.obj = response1.getFeeds();
                } else {
                    msg.what = MSG_REQUEST_GRID_FEEDS_LOADMORE_FAILED;
                }
            } else if ("request_timeline_feed_new".equals(action)) {
                TimelineFeedResponse response2 =
                        new TimelineFeedResponse(Feed.FeedType.USER.name());
                response2.parse(data);
                if (response2.getCode() == 1) {
                    msg.what = MSG_REQUEST_TIMELINE_FEEDS_SUCC;
                    msg.obj = response2.getFeeds();
                } else {
                    msg.what = MSG_REQUEST_TIMELINE_FEEDS_FAILED;
                }
            } else if ("request_timeline_feed_loadmore".equals(action)) {
                TimelineFeedResponse response2 =
                        new TimelineFeedResponse(Feed.FeedType.USER.name());
                response2.parse(data);
                if (response2.getCode() == 1) {
                    msg.what = MSG_REQUEST_TIMELINE_LOAD_MORE_SUCC;
                    msg.obj = response2.getFeeds();
                } else {
                    msg.what = MSG_REQUEST_TIMELINE_LOAD_MORE_FAILED;
                }
            }

            msg.sendToTarget();
        }

        // Maps each action to its failure code; an unknown action sends what 0, which does
        // nothing.
        @Override
        public void onError(RequestException e, String action) {
            Message msg = handler.obtainMessage();
            if (action.equals("requestUserInfo")) {
                msg.what = MSG_REQUEST_USERINFO_FAILED;
            } else if ("LOAD_MORE_GRID_FEED".equals(action)) {
                msg.what = MSG_REQUEST_GRID_FEEDS_LOADMORE_FAILED;
            } else if ("REFRESH_GRID_FEED".equals(action)) {
                msg.what = MSG_REQUEST_GRID_FEEDS_FAILED;
            } else if ("request_timeline_feed_new".equals(action)) {
                msg.what = MSG_REQUEST_TIMELINE_FEEDS_FAILED;
            } else if ("request_timeline_feed_loadmore".equals(action)) {
                msg.what = MSG_REQUEST_TIMELINE_LOAD_MORE_FAILED;
            } else if ("requestUserInfoByNickName".equals(action)) {
                msg.what = MSG_REQUEST_NICKNAME_FAILED;
            }

            msg.sendToTarget();
        }
    };

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            refresh();
        }

        // The grid uses the last post's numeric id as its cursor, or starts a fresh first-page
        // request when it is empty. For example, with 36 posts the cursor is the id at index 35.
        // The timeline uses the last feed's id and sends "" when it is empty.
        @Override
        public void onLoadMore() {
            if (viewMode == ViewMode.grid) {
                if (gridFeeds.isEmpty()) {
                    requestGridPhotos(null,
                            "REFRESH_GRID_FEED");
                } else {

                    int position = gridFeeds.size() - 1;
                    String beginIdGrid = "";
                    if (position >= 0) {
                        beginIdGrid = gridFeeds.get(position).getId() + "";
                    }
                    requestGridPhotos(beginIdGrid,
                            "LOAD_MORE_GRID_FEED");
                }
            } else if (viewMode == ViewMode.timeline) {
                int position = timelineFeeds.size() - 1;
                String beginId = "";
                if (position >= 0) {
                    beginId = timelineFeeds.get(position).getId();
                }
                requestTimelineFeeds(beginId,
                        "request_timeline_feed_loadmore");
            }
        }
    };

    /**
     * Reloads the profile and the current page when a feed changes. The work is posted to the
     * handler so it runs on the handler's thread. Nothing happens when feedId equals viewedFeedId.
     */
    private FeedManager.FeedListener feedListener = new FeedManager.FeedListener() {
        @Override
        public void onFeedChanged(String feedId, String viewedFeedId) {
            if (!feedId.equals(viewedFeedId)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadUserInfo();
                        if (viewMode == ViewMode.grid) {
                            requestGridPhotos(null, "REFRESH_GRID_FEED");
                        } else if (viewMode == ViewMode.timeline) {
                            requestTimelineFeeds(null,
                                    "request_timeline_feed_new");
                        }
                    }
                });
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Stops any playing video, syncs the header tab, reports the view for own or other pages
        // and switches viewMode. A page is loaded only when its adapter is empty; otherwise the
        // shared loadingView is hidden.
        @Override
        public void onPageSelected(int arg0) {
            VideoPlayer.INSTANCE.release();
            headView.selectTab(arg0);
            if (arg0 == 0) {
                if (isSelf) {
                    StatsReporter.reportOwnGridView();
                } else {
                    StatsReporter.reportOtherGridView();
                }
                viewMode = ViewMode.grid;
                if (gridAdapter.getCount() == 0) {
                    loadCurrentFeeds();
                } else {
                    loadingView.hideLoading();
                }
            } else if (arg0 == 1) {
                if (isSelf) {
                    StatsReporter.reportOwnTimelineView();
                } else {
                    StatsReporter.reportOtherTimelineView();
                }
                viewMode = ViewMode.timeline;
                if (timelineAdapter.getCount() == 0) {
                    loadCurrentFeeds();
                } else {
                    loadingView.hideLoading();
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            DebugLog.debug("ProfileInfoFragment",
                    "onPageScrollStateChanged arg0:" + arg0);
        }
    };

    ProfileDetailFloatBar.OnTabSelectedListener floatBarListener =
            new ProfileDetailFloatBar.OnTabSelectedListener() {
                // setCurrentItem makes ViewPager call onPageSelected when the page changes, and
                // that call switches viewMode and loads the page.
                @Override
                public void onTabSelected(int index) {
                    headView.selectTab(index);
                    viewPager.setCurrentItem(index);
                    if (index == 0) {
                        DebugLog.info("ct-->float bar  ONE clicked !");
                    } else if (index == 1) {
                        DebugLog.info("ct-->float bar  TWO clicked !");
                    }
                }
            };

    /**
     * Change page layout according to the page type
     *
     */
    enum ViewMode {
        grid, timeline
    }

    /**
     * Links the lists' scrolling to the header: scroll and release offsets move it, and its min
     * and max offsets bound the lists' header area.
     */
    PullToRefreshForVPListView.ViewPagerCallback listListener = new PullToRefreshForVPListView.ViewPagerCallback() {
        @Override
        public void onHeaderScroll(final int offset) {
            headView.scrollHeader(offset);
        }

        @Override
        public void setHeaderOffset(int move) {
            headView.releaseHeader(move);
        }

        @Override
        public ArrayList<PullToRefreshForVPListView> getPagerViews() {
            return pullListViews;
        }

        @Override
        public ViewPager getViewPager() {
            return viewPager;
        }

        @Override
        public int getHeaderY() {
            return headView.getMinOffset();
        }

        @Override
        public int getMaxHeaderOffset() {
            return headView.getMaxOffset();
        }
    };

    /**
     * The pages are the list views themselves. instantiateItem returns the view as its key, so
     * isViewFromObject compares identity.
     */
    private final class ProfilePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pullListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pullListViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    // 0 = cover photo, 1 = portrait
    private int photoType;

    /**
     * Request codes that onActivityResult tells apart; the crop step reuses this fragment's
     * startActivityForResult.
     */
    private static final int REQUEST_CODE_CAMER = 64;
    private static final int REQUEST_CODE_ALBUM = 65;
    private static final int REQUEST_CODE_CROP = 66;

    /**
     * Only OK results count. Camera and album picks add the picture to the gallery and start a
     * crop, and the crop's output path is kept in lastPhotoPath. The crop result then shows a
     * dialog and uploads that file as a cover or portrait, following photoType.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The camera wrote to a path the header prepared before launching it, so the path
                // is read back from the header.
                case REQUEST_CODE_CAMER: {
                    String picPath = headView.getPendingCoverPath();
                    if (!TextUtils.isEmpty(picPath)) {
                        CropUtils.addToGallery(getActivity(), picPath);
                        lastPhotoPath = cropPhoto(picPath);
                    }
                }
                    break;
                case REQUEST_CODE_ALBUM: {
                    String picPath = data
                            .getStringExtra("selected_backgroud_path");
                    if (!TextUtils.isEmpty(picPath)) {
                        CropUtils.addToGallery(getActivity(), picPath);
                        lastPhotoPath = cropPhoto(picPath);
                    }
                }
                    break;
                case REQUEST_CODE_CROP: {
                    // Needs both the crop result's intent and a non-empty output path; otherwise
                    // nothing is uploaded.
                    if (data != null && !TextUtils.isEmpty(lastPhotoPath)) {
                        String tips = "";
                        if (photoType == 0)
                        {
                            tips = XApplication.getXResource().getString(
                                    R.string.cover_upload);
                        } else if (photoType == 1) {
                            tips = XApplication.getXResource().getString(
                                    R.string.loading);
                        }

                        if (!TextUtils.isEmpty(tips)) {
                            progressDialog = AppUtils.showProgressDialog(getActivity(), tips);
                        }

                        String path = lastPhotoPath;

                        PhotoUploader.UploadParams params = null;
                        if (photoType == 0) {
                            params = new PhotoUploader.UploadParams();
                            params.path = path;
                            params.type = PhotoUploadTask.PhotoType.PROFILE_COVER_PHOTO;
                        } else if (photoType == 1) {
                            params = new PhotoUploader.UploadParams();
                            params.path = path;
                            params.type = PhotoUploadTask.PhotoType.PROFILE_PORTRAIT_PHOTO;
                        }

                        // For a photoType other than 0 or 1, params and tips both stay empty, so
                        // neither a dialog nor an upload starts. Otherwise the task id is stored
                        // before the upload so the callbacks can match it.
                        if (params != null) {
                            PhotoUploadTask task = PhotoUploader
                                    .createTask(params);
                            uploadTaskId = task.getTaskId();
                            PhotoUploadManager.getInstance().addListener(this);
                            PhotoUploadManager.getInstance().upload(task);
                        }
                    }
                }

                    break;

            }
        }
    }

    /**
     * Returns "" when external storage is not mounted, which makes the later crop result skip the
     * upload. Otherwise it creates the image folder, names a new output file, records photoType
     * from the header's selection and launches the crop. The path is returned even when no crop
     * activity is found.
     */
    private String cropPhoto(String picPath) {
        String path = "";
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // save dir
            File pathDir = new File(AppDirs.imageDir);
            if (!pathDir.exists()) {
                pathDir.mkdirs();
            }

            path = AppDirs.imageDir + FileUtils.newFileName();
            Intent intent = null;
            photoType = headView.getSelectedType();
            // Cover crops are given 1080, 600 and the cover view's current width and height.
            // Portrait crops are given 1, 1, 650 and 650.
            if (photoType == 0) {
                View coverView = headView.getCoverView();
                intent = CropUtils.buildCropIntent(new File(picPath), new File(path),
                        1080, 600, coverView.getWidth(), coverView.getHeight());
            } else if (photoType == 1) {
                intent = CropUtils.buildCropIntent(new File(picPath), new File(path), 1,
                        1, 650, 650);
            }

            if (intent != null) {
                try {
                    startActivityForResult(intent, REQUEST_CODE_CROP);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Update the User's view via the given User Object
     */
    private void updateUserView(User user) {
        // Ignores null. It notifies the cache with the fragment's userId, not the passed user's
        // id.
        if (user != null) {
            headView.showUser(user);
            UserCacheManager.getInstance().notifyUserChanged(userId);
        }
    }

    @Override
    public void onDestroyView() {
        if (null != userIdObserver) {
            XApplication.getContext().getContentResolver()
                    .unregisterContentObserver(userIdObserver);
        }
        UserCacheManager.getInstance().unregister(headView);

        // Drops queued result messages and delayed runnables, so none run against the views after
        // this point.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate. The feed listener is removed only when
        // it was added, that is, on the user's own page.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        if (isSelf) {
            DebugLog.debug("ProfileInfoFragment",  "------------------>profileInfo frag onDestory");
            FeedManager.INSTANCE.removeListener(feedListener);
        }

        super.onDestroy();
    }

    /**
     * True only for a non-empty id other than "-1". For example, null and "" give false, "-1"
     * gives false and "42" gives true.
     */
    private boolean hasUserId() {
        return !TextUtils.isEmpty(userId) && !"-1".equals(userId);
    }

    @Override
    public void onPhotoUploaded(String taskId) {
        // Failure and cancel post MSG_DISMISS_PROFILE_PROGRESS with no obj, which closes the
        // dialog. Success only closes the dialog.
        if (taskId.equals(uploadTaskId)) {
            PhotoUploadManager.getInstance().clearCurrentTask();
            // Posted to the handler so the dialog is closed on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }
    }

    @Override
    public void onPhotoUploadFailed(String taskId) {
        if (taskId.equals(uploadTaskId)) {
            PhotoUploadManager.getInstance().clearCurrentTask();
            notifyPhotoChanged();
        }
    }

    @Override
    public void onPhotoUploadCancelled(String taskId) {
        if (taskId.equals(uploadTaskId)) {
            PhotoUploadManager.getInstance().clearCurrentTask();
            notifyPhotoChanged();
        }
    }

    @Override
    public void onPhotoUploadProgress(String taskId, Object progress) {
    }

    @Override
    public void onPhotoUploadResult(String taskId, Object result) {
        // Hands the upload result to the handler as obj, where photoType decides whether it is
        // read as a cover or a portrait result.
        if (taskId.equals(uploadTaskId)) {
            PhotoUploadManager.getInstance().clearCurrentTask();
            Message message = handler.obtainMessage();
            message.what = MSG_SHOW_PROFILE_PROGRESS;
            message.obj = result;
            message.sendToTarget();
        }
    }

    /**
     * Notify the page that the photo has changed
     */
    private void notifyPhotoChanged() {
        // With no obj, the handler treats this as a failed upload: it closes the dialog and shows
        // the cover or portrait failure toast.
        Message msg = handler.obtainMessage();
        msg.what = MSG_DISMISS_PROFILE_PROGRESS;
        msg.sendToTarget();
    }
}
