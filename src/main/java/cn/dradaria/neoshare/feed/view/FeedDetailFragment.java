/*
 * Shows one feed in detail: its photos and description, the author header with a follow button, a
 * floating bottom bar for like, collect, share and more actions, and a paged comment list drawn by
 * FeedDetailAdapter. The presenter does all loading and reports back through the view callbacks
 * (showFeed, showRefreshedFeed, showFavorites, showCommentCount, showError and others), and each
 * of these writes into the shared Feed held in the feed field. Like and collect state also changes
 * from outside, through the FeedManager listener and the observer registered for this feed id. The
 * order matters: onCreate reads the arguments and builds the presenter, createContentView finds
 * the views and asks for the feed, and showFeed then builds the adapter and binds the click and
 * scroll handlers.
 */
package cn.dradaria.neoshare.feed.view;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.adapter.FeedDetailAdapter;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.presenter.FeedDetailContract;
import cn.dradaria.neoshare.feed.presenter.FeedDetailPresenter;
import cn.dradaria.neoshare.feed.widget.CommentDialogFragment;
import cn.dradaria.neoshare.feed.widget.CommentOperatePopWindow;
import cn.dradaria.neoshare.feed.widget.ExpandableTextView;
import cn.dradaria.neoshare.feed.widget.FeedShareDialog;
import cn.dradaria.neoshare.feed.widget.PhotoSlidingView;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.observe.NeoObserver;
import cn.dradaria.neoshare.observe.NeoObserverCallback;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.FeedLabelUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the presenter's view, as the adapter's action listener and as an observer callback, so
 * one instance receives row clicks, load results and remark events, and keeps the header, bottom
 * bar and list in step.
 */
public class FeedDetailFragment extends NeoBaseFragment implements
        FeedDetailAdapter.OnDetailActionListener,
        FeedDetailContract.FeedDetailViewApi, NeoObserverCallback {
    private static final String TAG = FeedDetailFragment.class.getSimpleName();
    private FeedDetailAdapter adapter;
    private NeoRecyclerView contentList;
    private FeedDetailContract.FeedDetailPresenterApi presenter;
    private NeoObserver neoObserver;
    private PullRefreshLayout pullRefreshLayout;
    private Feed feed;
    private String feedId;
    /**
     * Page position passed to newInstance; here it is only written to the log.
     */
    private int index;
    private String remarkContent;
    private String remarkPhotoPath;
    private ArrayList<AtUser> remarkUsers;
    /**
     * Intent action copied from the arguments; it picks the start-up behaviour, and the branches
     * that handle "at_me" and "REMARK_PHOTO" clear it once they have run so they don't run again.
     */
    private String action;
    /**
     * Set for the comment action and cleared after the first comment load or load failure, so the
     * list scrolls to the comment anchor only once.
     */
    private boolean fromComment = false;
    private boolean fromSysNotification = false;
    /**
     * Id of the comment being answered; buildComment reads it and then sets it to null, so only
     * the next comment sent is a reply.
     */
    private String replyId;
    private String replyUsername;
    private CommentDialogFragment commentDialog;
    private View bottomCommentBar;
    private TextView commentButton;
    private TextView collectButton;
    private TextView shareButton;
    private TextView moreActionButton;
    private LikeView likeView;
    /**
     * Pixel form of 125dp, worked out in onCreate.
     */
    private int maxHeaderOffset;
    private ExpandableTextView descriptionView;
    /**
     * Scroll distance in pixels (from 62dp) over which the description fades from 0.9 alpha down
     * to hidden.
     */
    private int descFadeDistance;
    private String circleId;
    private int circleRole;
    private View userInfoParent;
    private CircleView userAvatar;
    private TextView usernameView;
    private TextView timeView;
    private ImageView moreButton;
    private View followLayout;
    private ImageView backButton;
    private LinearLayout descLayout;
    /**
     * Pixel form of 26dp, worked out in onCreate.
     */
    private int minDividerOffset;
    /**
     * Scroll distance in pixels (from 39dp) over which the anchor row's divider fades out.
     */
    private int dividerFadeDistance;
    /**
     * Set when scrollToItem had to scroll toward a row that was not yet laid out; the next
     * scroll-state change clears it and aligns that row exactly.
     */
    private boolean pendingScroll;
    private int pendingScrollPosition;
    /**
     * Screen bounds of the floating bar's top and the user header's bottom, both zero until the
     * first scroll that finds the anchor row; the scroll logic compares the anchor's position
     * against them.
     */
    private int bottomBoundTop = 0;
    private int topBoundBottom = 0;
    private LoadingView loadingView;
    /**
     * One-based index of the photo on show, updated by the photo slider and read by
     * reportPhotoView.
     */
    private int currentPhotoIndex = 1;

    /**
     * Registered with FeedManager in createContentView and removed in onDestroyView, so updates
     * made on other screens reach this page while its view exists.
     */
    private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {

        @Override
        public void onUserFollowUpdated(User user) {
        }

        @Override
        public void onFeedCommentUpdated(Feed feed) {
            // A comment change elsewhere redraws the list and brings the anchor row back into
            // view.
            adapter.notifyDataSetChanged();
            scrollToFeedAnchor();
        }

        @Override
        public void onFavoriteUpdated(Feed feed) {
            // Checks the feed id so that like changes for other feeds are ignored.
            if (FeedDetailFragment.this.feed != null
                    && FeedDetailFragment.this.feed.getFeedId().equals(feed.getFeedId())) {
                // Returns when the state already matches, for example after this page's own
                // toggleLike, so the like count is not changed twice.
                if (FeedDetailFragment.this.feed.getLiked() == feed.getLiked()) {
                    return;
                }
                FeedDetailFragment.this.feed.setLiked(feed.getLiked());
                // Trigger 3 marks an outside update; updateFavorite also adds or removes the
                // current user in the likers list and adjusts the count.
                updateFavorite(
                        FeedDetailFragment.this.feed.getLiked(), 3);
            }
        }

        @Override
        public void onFollowingFeedStored(Feed feed) {
            // TextUtils.equals also accepts null ids, so a feed without an id doesn't throw here.
            if (FeedDetailFragment.this.feed != null && feed != null
                    && TextUtils.equals(FeedDetailFragment.this.feed.getFeedId(), feed.getFeedId())) {
                FeedDetailFragment.this.feed.setTop(feed.getTop());
                updateCollectView();
                adapter.refreshActionItems();
            }
        }

        @Override
        public void onFollowingFeedDeleted(Feed feed) {
        }

        @Override
        public void onCommentCountUpdated(String feedId, int counts) {
        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {
            NeoLog.debug(TAG, "onFeedToTopUpdate");
        }

    };

    /**
     * Copies the id, the page position and the relevant intent extras into the arguments bundle,
     * so they come back after the fragment is re-created; with a null intent only the id and
     * position are stored.
     */
    public static FeedDetailFragment newInstance(int position, String id, Intent intent) {
        FeedDetailFragment fragment = new FeedDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", position);
        bundle.putString("feed_id", id);
        if (intent != null) {
            bundle.putString("action", intent.getAction());
            bundle.putString("replyId", intent.getStringExtra("replyId"));
            bundle.putString("replyusername", intent.getStringExtra("replyusername"));
            bundle.putString("content", intent.getStringExtra("content"));
            bundle.putParcelableArrayList("users", intent.getParcelableArrayListExtra("users"));
            bundle.putString("remark_photo_path", intent.getStringExtra("remark_photo_path"));
            bundle.putString("circle_id", intent.getStringExtra("circle_id"));
            bundle.putInt("circle_role", intent.getIntExtra("circle_role", 0));
            bundle.putBoolean("from_sys_notification", intent.getBooleanExtra("from_sys_notification", false));
        }
        fragment.setArguments(bundle);
        NeoLog.debug(TAG, bundle.toString());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because the presenter is built with feedId.
        parseArguments();
        presenter = new FeedDetailPresenter(this, feedId);
        // Turns dp into whole pixels for the current density; the cast drops the fraction, so 39dp
        // at density 2.0 gives 78px and at 1.5 gives 58px.
        dividerFadeDistance = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 39, getContext().getResources().getDisplayMetrics());
        descFadeDistance = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 62, getContext().getResources().getDisplayMetrics());
        maxHeaderOffset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 125, getContext().getResources().getDisplayMetrics());
        minDividerOffset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 26, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.feed_detail_fragment, container, false);
        NeoLog.debug(TAG, "setupView Index: " + index);
        initViews(view);
        registerFeedListener();
        // The feed is requested before the observer below exists; results arrive through the view
        // callbacks.
        presenter.loadFeed(feedId);

        // The observer is keyed by the numeric feed id; a non-numeric id throws in parseInt and
        // the catch skips registration, so remark events for this page are never delivered.
        if (!TextUtils.isEmpty(feedId)) {
            try {
                neoObserver = new NeoObserver(NeoObserverManager.FEED_DETAIL_REMARK, Integer.parseInt(feedId));
                neoObserver.setListener(this);
                NeoObserverManager.INSTANCE.addNeoObserver(neoObserver);
            } catch (Exception ex) {
                // no op
            }
        }

        return view;
    }

    @Override
    public void showFeed(Feed feed) {
        // The like count and the likers JSON kept in the time field are reset to empty here;
        // showFavorites fills them once the presenter loads the likers.
        this.feed = feed;
        if (this.feed != null) {
            this.feed.setThumbCount(0);
            this.feed.setTime("");
        }

        // Order matters: the adapter must exist before the listeners, the comment load and the
        // like and collect views use it.
        initAdapter();
        bindListeners();
        loadFeedOrComments();
        prefillReplyText();
        bindUserInfo();
        updateCollectView();
        updateFavoriteView();
    }

    private void initAdapter() {
        NeoLog.debug(TAG, "initAdapter");
        // The adapter is built once and reused, so later calls only rebind the feed and presenter.
        if (adapter == null) {
            adapter = new FeedDetailAdapter(getActivity());
            adapter.setActionListener(this);
            adapter.setPhotoSlidingListener(photoSlidingListener);
        }
        adapter.setFeed(feed);
        // The cast assumes the presenter is the FeedDetailPresenter built in onCreate.
        adapter.setPresenter((FeedDetailPresenter) presenter);
        adapter.setRetryClickListener(commentStatusClickListener);
        adapter.notifyDataSetChanged();
        contentList.setAdapter(adapter);
        updateDescription(feed);
    }

    private void bindListeners() {
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                NeoLog.debug(TAG, "onRefresh");
                // Pulling down reloads the whole feed detail; showRefreshedFeed then reloads the
                // comments.
                presenter.loadFeedDetail(feedId);
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, FeedDetailFragment.class);
                // A true result from checkLoginAndNotify stops the action; the same check guards
                // most actions on this page.
                if (AccountPrefs.checkLoginAndNotify(activity)) {
                    return;
                }
                onCommentClicked();
            }
        });

        likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
            @Override
            public void onLike(View view) {
                // Trigger 1 marks a like from the floating LikeView.
                toggleLike(1);
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, FeedDetailFragment.class);
                onCollectClicked();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, FeedDetailFragment.class);
                onShareClicked();

            }
        });

        moreActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, FeedDetailFragment.class);
                onMoreClicked();
            }
        });

        contentList.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                // With no feed, or an adapter that is missing or empty, there is nothing to page,
                // so only the refresh spinner is stopped.
                if (feed == null || isCommentListEnd()) {
                    pullRefreshLayout.setRefreshing(false);
                    return;
                }
                loadMoreComments();
            }
        });

        // Keeps the floating comment bar and the description in step with the last list item
        contentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Total vertical scroll, built from the dy deltas and kept from going below zero.
            int scrollOffset = 0;
            int[] location = new int[2];
            boolean headerHidden = false;
            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) contentList.getLayoutManager();
            // The adapter's layout mode, read on the first scroll and cached: mode 1 fades the
            // description by total scroll, mode 0 by the anchor row's position.
            int layoutMode = -1;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A smooth scroll toward an off-screen row has now finished or changed state, so
                // scrollToItem runs again to bring the row's top to the list top.
                if (pendingScroll) {
                    pendingScroll = false;
                    scrollToItem(contentList, pendingScrollPosition);
                }
                // Pull-to-refresh is enabled only while the list can't scroll further up, so a
                // downward drag in the middle of the list scrolls instead of refreshing.
                if (!recyclerView.canScrollVertically(-1)) {
                    pullRefreshLayout.setEnabled(true);
                } else {
                    pullRefreshLayout.setEnabled(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                if (layoutMode == -1) {
                    layoutMode = adapter.getLayoutMode();
                }

                if (layoutMode == 1) {
                    updateDescriptionAlpha(scrollOffset);
                }

                // The row at position getDataCount acts as the anchor that the floating bar
                // follows.
                int lastPosition = adapter.getDataCount();

                View bottomChild = layoutManager.findViewByPosition(lastPosition);
                if (bottomChild != null) {
                    bottomChild.getLocationOnScreen(location);
                    // The bounds are read once, on the first pass that finds the anchor, and kept
                    // from then on.
                    if (bottomBoundTop == 0 && topBoundBottom == 0) {
                        bottomBoundTop = bottomCommentBar.getTop();
                        topBoundBottom = userInfoParent.getBottom();
                    }

                    // getLocationOnScreen counts the status bar, while the stored bounds are
                    // layout tops, so the bar's height is taken off to compare them in the same
                    // frame.
                    location[1] -= XApplication.getStatusBarHeight();
                    if (layoutMode == 0) {
                        updateDescriptionAlpha(bottomBoundTop - location[1]);
                    }
                    updateDividerAlpha(bottomChild, location[1] - topBoundBottom);

                    // Between the two bounds the anchor row shows its own bar, so the floating one
                    // is hidden and the description is placed just above the row; with bounds 100
                    // and 1700 and the row at 900, the description bottom is at 900.
                    if (location[1] < bottomBoundTop && location[1] > topBoundBottom) {
                        NeoLog.error(TAG, "隐藏浮动View");
                        bottomCommentBar.setVisibility(View.GONE);
                        headerHidden = true;

                        descLayout.setY(location[1] - descLayout.getMeasuredHeight());
                    } else if (location[1] >= bottomBoundTop) {
                        NeoLog.error(TAG, "复位浮动View");
                        bottomCommentBar.setTranslationY(0);
                        bottomCommentBar.setVisibility(View.VISIBLE);
                        headerHidden = false;

                        descLayout.setTranslationY(0);
                    } else if (location[1] <= topBoundBottom) {
                        NeoLog.error(TAG, "到顶浮动View");
                        bottomCommentBar.setTranslationY(topBoundBottom - bottomBoundTop);
                        bottomCommentBar.setVisibility(View.VISIBLE);
                        headerHidden = false;

                        descLayout.setTranslationY(0);
                    }
                } else {
                    // The anchor scrolled off before any frame placed it, so the scroll direction
                    // decides the bar's place: down puts it under the header, up puts it back at
                    // the bottom.
                    if (headerHidden) {
                        NeoLog.error(TAG, "滑动过快");
                        if (dy >= 0) {
                            bottomCommentBar.setTranslationY(topBoundBottom - bottomBoundTop);
                            bottomCommentBar.setVisibility(View.VISIBLE);

                            descLayout.setTranslationY(0);
                        } else {
                            bottomCommentBar.setTranslationY(0);
                            bottomCommentBar.setVisibility(View.VISIBLE);

                            descLayout.setTranslationY(0);
                        }

                        headerHidden = false;
                    }
                }
            }
        });
    }

    private void loadFeedOrComments() {
        // A complete feed goes straight to loading likers and comments; otherwise the page starts
        // a pull-refresh, which needs bindListeners to have set the refresh listener first.
        if (isFeedReady()) {
            NeoLog.debug(TAG, "Feed Prepared -> Get Fav & Comment List");
            presenter.loadFavorites(feedId);
            refreshComments();
        } else {
            NeoLog.debug(TAG, "Feed Not Prepared -> Get Feed Detail");
            pullRefreshLayout.autoRefresh();
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    private void prefillReplyText() {
        // Only for the add-comment action: the reply prefix is used when both the reply id and the
        // name are present; otherwise the id is cleared so the comment is not sent as a reply.
        if ("cn.dradaria.neoshare.addcomment".equals(action)) {
            String reply = "";
            if (!TextUtils.isEmpty(replyId) && !TextUtils.isEmpty(replyUsername)) {
                reply = getResources().getString(R.string.str_comment_reply, replyUsername) + " ";
            } else {
                replyId = null;
            }
            showCommentDialog(reply);
        }
    }

    private void bindUserInfo() {
        if (feed != null) {
            // Assumes every loaded feed has a user; this method runs again after each detail
            // refresh.
            usernameView.setText(feed.getUser().getNickname());
            userAvatar.setLevel(feed.getUser().getLevel());
            ImageLoader.INSTANCE.displayImage(getContext(), userAvatar, feed.getUser().getAvatarUrl(),
                    ImageOptions.avatarOptions(), null);
            View.OnClickListener openProfileListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, FeedDetailFragment.class);
                    openUserProfile(feed.getUser().getUserId());
                }
            };
            timeView.setText(DateUtils2.formatPublishTimeText(feed.getPublishTime(), getContext()));
            userAvatar.setOnClickListener(openProfileListener);
            usernameView.setOnClickListener(openProfileListener);
            timeView.setOnClickListener(openProfileListener);
            // A relation of "0" means not followed, so only that value can show the follow button.
            updateFollowButton(!"0".equals(feed.getUser().getRelation()));

            // Despite its place in the header, this button opens the share sheet aimed at a
            // circle, the same as onMoreClicked.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, FeedDetailFragment.class);
                    UmengEventTracker.DetailMoreEvents.detailMore();
                    if (!AccountPrefs.checkLoginAndNotify(activity)) {
                        shareFeedToCircle(view);
                    }
                }
            });
        }
    }

    private void updateFavoriteView() {
        NeoLog.debug(TAG, "updateFavoriteView: " + feed);
        if (feed != null) {
            NeoLog.debug(TAG, "isFavorited: " + feed.getLiked());
            likeView.setLikeStatus(feed.getLiked());
            likeView.setLikeCount(feed.getThumbCount());
        }
    }

    private void updateCollectView() {
        NeoLog.debug(TAG, "updateCollectView: " + feed);
        if (feed != null) {
            NeoLog.debug(TAG, "isStored: " + feed.getTop());
            // The feed's top flag drives the collect button's selected state;
            // onFollowingFeedStored updates that flag.
            collectButton.setSelected(feed.getTop());
        }
    }

    private void openUserProfile(String uid) {
        if (uid != null) {
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type", 0);
            intent.putExtra("profile_identity_value", uid);
            intent.setClass(getContext(), ProfileInfoFragmentActivity.class);
            activity.startActivity(intent);
        }
    }

    private void updateFollowButton(boolean followed) {
        // The follow button is hidden both for followed users and for the viewer's own feed.
        if (followed || feed.getUser().getUserId().equals(AccountPrefs.getAppUid(getContext()))) {
            hideFollowButton();
        } else {
            showFollowButton();
        }
    }

    private void showFollowButton() {
        followLayout.setVisibility(View.VISIBLE);
        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, FeedDetailFragment.class);
                // Offline taps only show a toast; logged-out taps are stopped by the login check;
                // the follow request is sent only after the animation ends.
                if (!CommonUtils.isNetworkAvailable(getContext())) {
                    ToastUtil.showToast(getResources().getString(R.string.detail_network_error));
                } else if (!AccountPrefs.checkLoginAndNotify(activity)) {
                    UmengEventTracker.FollowEvents.detail();
                    EventTracker.FollowingEvents.trackFollowing(getContext(),
                            EventTracker.FollowingEvents.feedDetail);
                    Animation animation = AnimationUtils.loadAnimation(getContext(),
                            R.anim.follow_animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The relation is set to followed before the request returns; a
                            // failure or a null result shows the button again.
                            feed.getUser().setRelation("1");
                            UserFollowManager userFollowManager = new UserFollowManager(feed.getUser().getUserId(),
                                    getContext());
                            userFollowManager.followUser(new ResultCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    handleFollowResult((User) result);
                                }

                                public void handleFollowResult(User result) {
                                    if (result != null) {
                                        // The server's relation value is written to the local user
                                        // store.
                                        UserDao.updateRelation(getContext(),
                                                feed.getUser().getUserId(), result.getRelation());
                                    } else {
                                        followLayout.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onFail(NetworkException exception) {
                                    ToastUtil.showToast(R.string.network_error);
                                    followLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            // Runs right after the request is sent, so the button hides at once
                            // without waiting for the result.
                            followLayout.setVisibility(View.GONE);
                            hideFollowButton();
                        }
                    });
                    followLayout.startAnimation(animation);
                }
            }
        });
    }

    private void hideFollowButton() {
        timeView.setVisibility(View.VISIBLE);
        followLayout.setVisibility(View.GONE);
        // Clears the click listener so a hidden button can't start a second follow.
        followLayout.setOnClickListener(null);
    }

    private void registerFeedListener() {
        FeedManager.INSTANCE.registerFeedUpdateListener(feedUpdateListener);
    }

    private void unregisterFeedListener() {
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedUpdateListener);
    }

    /**
     * Assumes arguments exist, which newInstance always sets; each action reads only its own
     * extras, while circle data and the notification flag are read every time.
     */
    private void parseArguments() {
        Bundle args = getArguments();
        feedId = args.getString("feed_id");
        index = args.getInt("index");
        action = args.getString("action");
        if ("cn.dradaria.neoshare.comment".equals(action)) {
            fromComment = true;
        } else if ("cn.dradaria.neoshare.addcomment".equals(action)) {
            replyId = args.getString("replyId");
            replyUsername = args.getString("replyusername");
        } else if ("REMARK_PHOTO".equals(action)) {
            remarkContent = args.getString("content");
            remarkPhotoPath = args.getString("remark_photo_path");
            remarkUsers = args.getParcelableArrayList("users");
            NeoLog.info(TAG, "----------->remakPhotoPath:" + remarkPhotoPath);
        }
        circleId = args.getString("circle_id");
        circleRole = args.getInt("circle_role", 0);
        fromSysNotification = args.getBoolean("from_sys_notification");
        NeoLog.debug(TAG, "circleId = " + circleId + "  role = " + circleRole);
    }

    /**
     * Same as shareFeedToCircle except the last argument to FeedShareDialog (0 here, 1 there); the
     * circle role is set only when it is positive.
     */
    public void shareFeed(View view) {
        NeoLog.debug(TAG, "moreClick");
        UmengEventTracker.DetailMoreEvents.detailMore();
        if (feed != null && getActivity() != null) {
            CircleTopicItem circleTopicItem = new CircleTopicItem();
            circleTopicItem.setSignature(circleId);
            if (circleRole > 0) {
                circleTopicItem.getUser().setRole(circleRole);
            }
            NeoLog.debug(TAG, " circleId: " + circleId + " role: " + circleRole);
            FeedShareDialog.showDialog(getFragmentManager(), feed, 1, circleTopicItem, 0);
        }
    }

    public void shareFeedToCircle(View view) {
        NeoLog.debug(TAG, "moreClick");
        UmengEventTracker.DetailMoreEvents.detailMore();
        if (feed != null && getActivity() != null) {
            CircleTopicItem circleTopicItem = new CircleTopicItem();
            circleTopicItem.setSignature(circleId);
            if (circleRole > 0) {
                circleTopicItem.getUser().setRole(circleRole);
            }
            NeoLog.debug(TAG, " circleId: " + circleId + " role: " + circleRole);
            FeedShareDialog.showDialog(getFragmentManager(), feed, 1, circleTopicItem, 1);
        }
    }

    private void initViews(View view) {
        initUserInfoViews(view);
        pullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.pull_refresh_layout);
        bottomCommentBar = view.findViewById(R.id.bottom_comment_parent);
        // The bar's own divider is forced visible; the anchor row's divider is faded by
        // updateDividerAlpha.
        bottomCommentBar.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        commentButton = (TextView) bottomCommentBar.findViewById(R.id.tv_action_comment);
        collectButton = (TextView) view.findViewById(R.id.tv_action_collect);
        shareButton = (TextView) view.findViewById(R.id.tv_action_share);
        moreActionButton = (TextView) view.findViewById(R.id.tv_action_more);
        likeView = (LikeView) bottomCommentBar.findViewById(R.id.fav_view);
        descLayout = (LinearLayout) view.findViewById(R.id.ll_feed_detail_desc);
        descriptionView = (ExpandableTextView) view.findViewById(R.id.picture_item_description);
        loadingView = (LoadingView) view.findViewById(R.id.pic_loading);
        contentList = (NeoRecyclerView) view.findViewById(R.id.content_list);
        contentList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ((DefaultItemAnimator) contentList.getItemAnimator()).setSupportsChangeAnimations(false);

        // Once the bottom bound is known, a layout pass that moves the bar's top below it is
        // clamped back to the bound.
        bottomCommentBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        NeoLog.debug(TAG, "bottomComment Top: " + bottomCommentBar.getTop());
                        NeoLog.debug(TAG, "Y: " + bottomCommentBar.getY());
                        NeoLog.debug(TAG, "bottomBound: " + bottomBoundTop);
                        NeoLog.debug(TAG, "height: " + bottomCommentBar.getHeight());
                        if (bottomBoundTop != 0 && bottomCommentBar.getTop() > bottomBoundTop) {
                            bottomCommentBar.setTop(bottomBoundTop);
                        }
                    }
                });
    }

    private void initUserInfoViews(View view) {
        userInfoParent = view.findViewById(R.id.user_info_parent);
        userAvatar = (CircleView) userInfoParent.findViewById(R.id.user_photo);
        usernameView = (TextView) userInfoParent.findViewById(R.id.username);
        timeView = (TextView) userInfoParent.findViewById(R.id.time);
        followLayout = userInfoParent.findViewById(R.id.followLayout);
        backButton = (ImageView)userInfoParent.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, FeedDetailFragment.class);
                activity.onBackPressed();
            }
        });
        moreButton = (ImageView) userInfoParent.findViewById(R.id.iv_more);
    }


    /**
     * Opens only on the page the user can see, so a hidden page can't pop a dialog; a previous
     * dialog with the same tag is looked up and marked for removal first.
     */
    private void showCommentDialog(String replyText) {
        if (!getUserVisibleHint()) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        commentDialog = CommentDialogFragment.newInstance(replyText);
        commentDialog.setSubmitListener(commentDialogListener);
        commentDialog.show(getFragmentManager(), TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reloads the adapter's comments each time the page stops.
        if (adapter != null) {
            adapter.reloadComments();
        }
    }

    @Override
    public void onDestroyView() {
        NeoLog.debug(TAG, "onDestroyView");
        // Undoes the registrations made in createContentView; if none was made the observer is
        // null.
        unregisterFeedListener();
        NeoObserverManager.INSTANCE.removeNeoObserver(neoObserver);
        super.onDestroyView();
    }

    /**
     * Builds a local comment from the signed-in account's profile with a random UUID as its id and
     * an IDLE state; the time is formatted as "yyyy-MM-dd HH:mm:ss".
     */
    private Comment buildComment(String content, String photoPath, List<AtUser> users, Photo photo) {
        Comment comment = new Comment();
        User user = new User();
        user.setUserId(AccountPrefs.getAppUid(XApplication.getContext()));
        user.setName(AccountPrefs.getUserName(XApplication.getContext()));
        user.setNickname(AccountPrefs.getNickName(XApplication.getContext()));
        user.setAvatarUrl(AccountPrefs.getUserImage(XApplication.getContext()));
        user.setLevel(AccountPrefs.getUserLevel(XApplication.getContext()));
        // An empty photo path is not stored, so sendComment sends such a comment as text only.
        if (!TextUtils.isEmpty(photoPath)) {
            comment.setLocalEditPhotoPath(photoPath);
        }
        comment.setUser(user);
        comment.setContent(content);
        comment.setState(Comment.State.IDLE);
        comment.setCommentId(UUID.randomUUID().toString());
        comment.setFeedId(feedId);
        comment.setReplyId(replyId);
        comment.setAtUsers(users);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date(System.currentTimeMillis()));
        comment.setTime(date);
        // Consumes the reply id so that the next comment is not sent as a reply again.
        replyId = null;
        comment.setCommentPhoto(photo);
        return comment;
    }

    /**
     * True only with a loaded feed, an attached activity and a signed-in user, and only when the
     * comment is not already SENDING; a comment being sent shows a toast instead.
     */
    private boolean checkCanComment(Comment comment) {
        boolean canComm = false;

        if (feed != null && getActivity() != null && !AccountPrefs.checkLoginAndNotify(getActivity())) {
            if (comment != null && comment.getState() == Comment.State.SENDING) {
                ToastUtil.showToast(R.string.comment_sending);
            } else {
                canComm = true;
            }
        }

        return canComm;
    }

    /**
     * A DONE comment is deleted through the presenter with the feed owner's id; a FAILED one was
     * never stored, so it is only removed from the list; any other state does nothing.
     */
    private void handleCommentAction(Comment comment) {
        switch (comment.getState()) {
            case DONE:
                presenter.deleteComment(feed.getUser().getUserId(), comment);
                break;
            case FAILED:
                presenter.removeComment(comment.getCommentId());
                ToastUtil.showToast(R.string.delete_comment_succ);
                break;
            default:
                // No op
        }
    }

    private void refreshComments() {
        NeoLog.debug(TAG, "refreshComments");
        presenter.refresh();
    }

    private void loadMoreComments() {
        presenter.loadMoreComments();
    }

    @Override
    public void showLoadingMore() {
        contentList.setFooterLoading();
    }

    /**
     * Used as the "nothing to page or show" check: true when the adapter is missing or empty.
     */
    private boolean isCommentListEnd() {
        return adapter == null || adapter.isEmpty();
    }

    /**
     * A feed is ready only with a user whose id is not "-1", at least one photo, and a detail path
     * on every photo; for three photos where the second has no path the result is false.
     */
    private boolean isFeedReady() {
        boolean ready;
        if (feed == null || feed.getUser() == null || "-1".equals(feed.getUser().getUserId())
                || feed.getPhotos().size() <= 0) {
            return false;
        }

        boolean hasUninitPhoto = false;

        for (int i = 0; i < feed.getPhotos().size(); i++) {
            if (TextUtils.isEmpty(feed.getPhotos().get(i).getDetailPath())) {
                hasUninitPhoto = true;
                break;
            }
        }
        ready = !hasUninitPhoto;

        return ready;
    }

    /**
     * Keeps the description's "n/total" prefix and the tracked photo index in step with the
     * slider, and hides the description while the slider enables refresh.
     */
    private PhotoSlidingView.OnPhotoSlidingListener photoSlidingListener
            = new PhotoSlidingView.OnPhotoSlidingListener() {
        @Override
        public void onPageSelected2(int position, int photoIndex) {
            descriptionView.setLeadingNumber(position + 1);
            currentPhotoIndex = photoIndex;
        }

        @Override
        public void onRefreshEnabledChanged(boolean enabled) {
            if (enabled) {
                descLayout.setVisibility(View.GONE);
            } else {
                descLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Tapping the status icon of a FAILED comment resends it with a fresh UUID and without a
     * refresh; the view's tag must hold its Comment.
     */
    private View.OnClickListener commentStatusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, FeedDetailFragment.class);
            switch (v.getId()) {
                case R.id.comm_status:
                    if (AccountPrefs.checkLoginAndNotify(getActivity())) {
                        return;
                    }
                    Comment comment = (Comment) v.getTag();
                    if (comment.getState() == Comment.State.FAILED) {
                        comment.setCommentId(UUID.randomUUID().toString());
                        sendComment(comment, false);
                    }
                    break;
                default:
                    // No Op
            }
        }
    };

    /**
     * With nothing listed, the message fills the loading view; otherwise only a toast appears, so
     * the comments already shown stay.
     */
    private void showNotExist() {
        if (isCommentListEnd()) {
            loadingView.showFailedMessage(getResources().getString(R.string.no_exist));
        } else {
            ToastUtil.showToast(R.string.no_exist);
        }
    }

    /**
     * Returns the description's bounds in parent coordinates, or null when it is GONE.
     */
    public Rect getDescriptionRect() {
        Rect rect = null;
        if (descLayout.getVisibility() != View.GONE) {
            rect = new Rect();
            rect.left = (int) descLayout.getX();
            rect.top = (int) descLayout.getY();
            rect.right = rect.left + descLayout.getMeasuredWidth();
            rect.bottom = rect.top + descLayout.getMeasuredHeight();
        }
        return rect;
    }

    /**
     * The like is flipped and shown at once, before the server is called; login and network checks
     * run first so an offline tap changes nothing.
     */
    private synchronized void toggleLike(int trigger) {
        if (getActivity() != null) {
            if (AccountPrefs.checkLoginAndNotify(getActivity())) {
                return;
            }

            if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtil.showToast(R.string.network_error);
                return;
            }

            UmengEventTracker.UserFavoriteEvents.photoDetail();
            if (feed != null) {
                feed.setLiked(!feed.getLiked());
                updateFavorite(feed.getLiked(), trigger);
                FavoriteToggler favoriteToggler = new FavoriteToggler(getActivity(), feed);
                favoriteToggler.toggleFavorite();
            }
        }
    }

    /**
     * The likers list is stored as JSON in the feed's time field; the current user is added at the
     * front with the count raised by one, or removed with the count lowered by one, only when this
     * changes membership.
     */
    private synchronized void updateFavorite(boolean isadd, int trigger) {
        boolean flag = false;
        User user = new User();
        user.setUserId(AccountPrefs.getAppUid(XApplication.getContext()));
        user.setAvatarUrl(AccountPrefs.getUserImage(XApplication.getContext()));
        user.setLevel(AccountPrefs.getUserLevel(XApplication.getContext()));
        List<User> users = User.parseUsers(feed.getTime());
        NeoLog.debug(TAG, "favors count:" + users.size());
        // Marks whether the current user is already a liker; with a count of 5 and the user
        // absent, a like makes it 6.
        for (User user1 : users){
            if (user1.getUserId().equals(user.getUserId())) {
                flag = true;
            }
        }
        if (isadd) {
            if (!flag) {
                users.add(0, user);
                feed.setTime(User.toJsonString(users));
                feed.setThumbCount(feed.getThumbCount() + 1);
            }
        } else {
            if (flag) {
                users.remove(user);
                feed.setTime(User.toJsonString(users));
                feed.setThumbCount(feed.getThumbCount() - 1);
            }
        }

        EventTracker.FavorEvents.trackToggleFavor(
                activity, EventTracker.FavorEvents.feedDetail, feed.getFeedId());

        // trigger tells where the action started: 1 from the floating LikeView, 2 from the
        // adapter's like, 3 from an external update. Both views are redrawn, the one tapped too,
        // as a LikeView shows only what it is given.
        if (trigger == 1) {
            likeView.setLikeStatus(feed.getLiked());
            likeView.setLikeCount(feed.getThumbCount());
            adapter.refreshCommentHeader();
        } else if (trigger == 2) {
            likeView.setLikeStatus(feed.getLiked());
            likeView.setLikeCount(feed.getThumbCount());
            adapter.refreshCommentHeader();
        } else if (trigger == 3) {
            likeView.setLikeStatus(feed.getLiked());
            likeView.setLikeCount(feed.getThumbCount());
            adapter.refreshCommentHeader();
        } else {
            NeoLog.error(TAG, "Unknown favorite trigger:" + trigger);
        }
    }

    /**
     * In layout mode 0 a feed with several photos gets a "1/n  " prefix, for example "1/3  "; a
     * single photo gets none.
     */
    private void updateDescription(Feed feed) {
        if (feed != null) {
            String desc = feed.getDescription();
            String leadingNumber = "";
            int photoCount = feed.getPhotos().size();
            if (adapter.getLayoutMode() == 0) {
                if (photoCount > 1) {
                    leadingNumber = "1/" + photoCount + "  ";
                }
            }
            // An empty description hides the block; the subject label is added only when both its
            // id and name are set, and getSubject is assumed non-null.
            if (!TextUtils.isEmpty(desc)) {
                descLayout.setVisibility(View.VISIBLE);
                String label = feed.getSubject().getSubjectId();
                String nameLabel = feed.getSubject().getSubjectName();
                if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(nameLabel)) {
                    NeoLabel neoLabel = new NeoLabel();
                    neoLabel.setSubjectId(label);
                    neoLabel.setName(nameLabel);
                    descriptionView.setTextWithLabel(neoLabel, desc, leadingNumber, feed.getAtUsers());
                } else {
                    descriptionView.setTextWithUsers(desc, leadingNumber, feed.getAtUsers());
                }
            } else {
                descLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fades linearly from 0.9 to 0 over descFadeDistance; with 124px and an offset of 62 the alpha
     * is 0.9 × 0.5 = 0.45, and any offset of 124 or more hides the block.
     */
    private void updateDescriptionAlpha(int offset) {
        if (offset < 0) {
            offset = 0;
        }
        if (offset < descFadeDistance) {
            if (descLayout.getVisibility() != View.VISIBLE) {
                descLayout.setVisibility(View.VISIBLE);
            }

            float alpha = 0.9f * (1 - (float) offset / descFadeDistance);
            descLayout.setAlpha(alpha);
        } else {
            if (descLayout.getVisibility() != View.GONE) {
                descLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Full alpha at offset 0, fading linearly to invisible at dividerFadeDistance; with 78px an
     * offset of 39 gives 0.5; the anchor row must contain a divider view.
     */
    private void updateDividerAlpha(View bottomChild, int offset) {
        View divider = bottomChild.findViewById(R.id.divider);
        if (offset < 0) {
            offset = 0;
        }
        if (offset > dividerFadeDistance) {
            divider.setVisibility(View.INVISIBLE);
        } else {
            if (divider.getVisibility() == View.INVISIBLE) {
                divider.setVisibility(View.VISIBLE);
            }

            divider.setAlpha(1 - ((float) offset) / dividerFadeDistance);
        }
    }

    /**
     * Forum smiley codes are replaced before the comment is built, and labels are processed after
     * it is sent; the photo, if any, goes to the upload path in sendComment.
     */
    private CommentDialogFragment.CommentSubmitListener commentDialogListener =
            new CommentDialogFragment.CommentSubmitListener() {
                @Override
                public void onSubmit(String text, List<AtUser> users, Photo photo) {
                    if (getActivity() != null) {
                        UmengEventTracker.trackCommentOnDetail();
                        EventTracker.CommentEvents.trackCommentFeed(
                                activity, EventTracker.CommentEvents.feedDetail, feedId);

                        text = SmileyUtils.replaceForumSmileyCodes(text);
                        Comment comment = buildComment(text, null, users, photo);
                        sendComment(comment, true);
                        FeedLabelUtils.processLabels(feed);
                    }
                }
            };

    @Override
    public void onCommentClicked() {
        showCommentDialog("");
    }

    @Override
    public void onLikeClicked() {
        // Trigger 2 marks a like from the adapter's row.
        toggleLike(2);
    }

    @Override
    public void onCollectClicked() {
        // No feed, no network and no login each stop the request before it is sent; the new
        // collect state is expected back through onFollowingFeedStored.
        if (feed == null) {
            ToastUtil.showToast(R.string.sending_msg);
        } else if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error);
        } else {
            if (AccountPrefs.checkLoginAndNotify(activity)) {
                return;
            }

            FavoriteToggler favoriteToggler = new FavoriteToggler(activity, feed);
            favoriteToggler.updateStoreState(1);
        }
    }

    @Override
    public void onMoreClicked() {
        UmengEventTracker.DetailMoreEvents.detailMore();
        if (!AccountPrefs.checkLoginAndNotify(activity)) {
            shareFeedToCircle(userInfoParent);
        }
    }

    @Override
    public void onShareClicked() {
        UmengEventTracker.DetailMoreEvents.detailMore();
        if (!AccountPrefs.checkLoginAndNotify(activity)) {
            shareFeed(userInfoParent);
        }
    }

    @Override
    public void onCommentItemClicked(int position) {
        if (getActivity() != null) {
            // The comment is fetched before the login check; only DONE comments written by someone
            // else open a reply, matched by comparing the app uid with the comment's user name.
            Comment comment = presenter.getComment(position);
            if (AccountPrefs.checkLoginAndNotify(getActivity())) {
                return;
            }

            String accountName = AccountPrefs.getAppUid(getActivity().getApplicationContext());
            String commentAccount = comment.getUserName();
            Comment.State state = comment.getState();
            switch (state) {
                case DONE:
                    if (!accountName.equals(commentAccount)) {
                        String reply = getString(R.string.str_comment_reply,
                                comment.getUserAlias()) + " ";
                        replyId = comment.getCommentId();
                        showCommentDialog(reply);
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void onCommentItemLongClicked(int position, View parent) {
        if (getActivity() != null) {
            LogUtil2.logInfoTag("feed_detail", "onCommentItemLongClick:" + position);
            if (AccountPrefs.checkLoginAndNotify(getActivity())) {
                return;
            }

            // The pop-up gets the feed owner's id together with the comment; a delete chosen there
            // goes to handleCommentAction.
            Comment comment = presenter.getComment(position);
            CommentOperatePopWindow popWindow =
                    new CommentOperatePopWindow(getContext(), feed.getUser().getUserId(), comment,
                            new CommentOperatePopWindow.OnCommentDeleteListener() {
                                @Override
                                public void onCommentDelete(Comment comment) {
                                    handleCommentAction(comment);
                                }
                            });
            popWindow.show2(parent);
        }
    }

    @Override
    public void showCommentCount(int total) {
        pullRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        if (presenter.getCommentTotal() > 0) {
            if (presenter.getCommentTotal() <= presenter.getCommentCount()) {
                contentList.setFooterTheEnd();
            } else {
                contentList.hideFooter();
            }
        } else {
            contentList.setFooterHide();
        }
        // Runs after the first comment load so a pending remark is sent once, then clears the
        // one-shot scroll flags.
        restoreRemarkComment();
        if ("at_me".equals(action)) {
            action = "";
            scrollToCommentAnchor();
        }
        if (fromComment) {
            fromComment = false;
            scrollToCommentAnchor();
        }
     }

    @Override
    public void showLoadFailed() {
        pullRefreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        if (presenter.getCommentCount() > 0) {
            contentList.setFooterNetWorkError();
        }
        restoreRemarkComment();
        if (fromComment) {
            fromComment = false;
            scrollToCommentAnchor();
        }
    }

    @Override
    public void showCommentsUpdated() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showToast(String errorCode) {
        NeoLog.info(TAG, "addCommentFailed:" + errorCode);
        handleError(514, errorCode);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void scrollToComment(int position) {
        adapter.removeCommentItem(position);
    }

    @Override
    public void showCommentError(String errorCode) {
        // An error code of "10004" sends the token-error broadcast; every other code shows the
        // delete-failed toast.
        if ("10004".equals(errorCode)) {
            CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "delete comment");
        } else {
            ToastUtil.showToast(R.string.delete_comment_fail);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the comment carried by a REMARK_PHOTO start once, then clears the action so later
     * loads don't send it again.
     */
    private void restoreRemarkComment() {
        if ("REMARK_PHOTO".equals(action)) {
            Comment comment =  buildComment(remarkContent, remarkPhotoPath, remarkUsers, null);
            sendComment(comment, true);
            action = "";
        }
    }

    /**
     * Both anchor helpers scroll to the row at getDataCount, the same row the scroll listener
     * follows.
     */
    private void scrollToFeedAnchor() {
        if (adapter != null) {
            int position = adapter.getDataCount();
            scrollToItem(contentList, position);
        }
    }

    /**
     * Three cases: a row above the first visible one is smooth-scrolled to; a visible row is
     * scrolled by its top offset, for first 2 and position 4 that is child 2's top; a row below
     * the last visible one is smooth-scrolled to and marked pending so the scroll listener aligns
     * it later.
     */
    private void scrollToItem(RecyclerView recyclerView, int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();

        if (position < first) {
            recyclerView.smoothScrollToPosition(position);
        } else if (position <= end) {
            int offset = recyclerView.getChildAt(position - first).getTop();
            recyclerView.smoothScrollBy(0, offset);
        } else {
            recyclerView.smoothScrollToPosition(position);
            pendingScroll = true;
            pendingScrollPosition = position;
        }
    }

    private void scrollToCommentAnchor() {
        if (adapter != null) {
            int position = adapter.getDataCount();
            scrollToItem(contentList, position);
        }
    }

    @Override
    public void showRefreshedFeed(Feed result) {
        feed = result;
        feed.cacheAndNotify();
        if (fromSysNotification) {
            UmengEventTracker.SystemMessageEvents.feedClick(feed.getDescription());
        }
        NeoLog.debug(TAG, "HANDLE_GET_DETAIL_SUCCESS");
        // Views are touched only while the activity is alive; the comment reload at the end runs
        // only in that case too.
        if (isActivityAlive()) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }

            adapter.setFeed(feed);
            bindUserInfo();
            adapter.notifyDataSetChanged();

            updateDescription(feed);

            likeView.setLikeStatus(feed.getLiked());
            likeView.setLikeCount(feed.getThumbCount());
            updateCollectView();
            pullRefreshLayout.setRefreshing(false);
            refreshComments();
        }
    }

    @Override
    public void showError(String errorCode) {
        pullRefreshLayout.setRefreshing(false);
        handleError(513, errorCode);
    }

    @Override
    public void showFavorites(List<User> users, int totalFavor) {
        if (users != null && feed != null){
            NeoLog.debug(TAG, "showFavoriteSuccess");
            feed.setThumbCount(totalFavor);
            feed.setTime(User.toJsonString(users));
            String currentUser = AccountPrefs.getAppUid(XApplication.getContext());
            boolean isFavorited = false;
            for (User user : users) {
                if (user.getUserId().equals(currentUser)) {
                    isFavorited = true;
                }
            }
            if (isFavorited) {
                feed.setLiked(true);
            }
            adapter.setFeed(feed);
            adapter.notifyDataSetChanged();

            likeView.setLikeCount(feed.getThumbCount());
            likeView.setLikeStatus(feed.getLiked());
            adapter.refreshCommentHeader();
        }
    }

    @Override
    public void showFeedFromCache(Feed feed) {
        if (feed != null) {
            this.feed.setLiked(feed.getLiked());
            this.feed.setThumbCount(feed.getThumbCount());
            this.feed.setTime(feed.getTime());

            likeView.setLikeCount(this.feed.getThumbCount());
            likeView.setLikeStatus(this.feed.getLiked());
            adapter.refreshCommentHeader();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ("at_me".equals(action)) {
            action = "";
        }
    }

    /**
     * Comments with no photo and no local path go to sendComment; any with a photo go to
     * uploadComment; the tracked type is emoji, then "@" mention, then plain text.
     */
    private void sendComment(Comment comment, boolean isRefresh) {
        NeoLog.debug(TAG, "sendComment");
        if (checkCanComment(comment)) {
            NeoLog.debug(TAG, "checkComment true");
            if (comment.getCommentPhoto() == null && TextUtils.isEmpty(comment.getLocalEditPhotoPath())) {
                presenter.sendComment(comment, isRefresh);
                if (EmojiUtils.containsEmoji(comment.getContent())) {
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
                presenter.uploadComment(comment, isRefresh);
            }
            // The list is redrawn and scrolled to the anchor only when the comment passed
            // checkCanComment.
            adapter.notifyDataSetChanged();
            scrollToFeedAnchor();
        }
    }

    /**
     * Type 513 comes from showError (feed load) and 514 from showToast (comment send); the first
     * group of codes shows the not-exist state, and another code is reported only for type 514.
     */
    private void handleError(int type, String errorCode) {
        if ("200002".equals(errorCode) || "200005".equals(errorCode) || "1101".equals(errorCode)) {
            if (513 == type) {
                showNotExist();
            } else {
                ToastUtil.showToast(R.string.no_exist);
            }
        } else if ("200004".equals(errorCode)) {
            if (514 == type) {
                ToastUtil.showToast(R.string.id_ban_comment);
            }
        } else if ("2012".equals(errorCode)) {
            ToastUtil.showToast(R.string.silent_account_hint);
        } else if ("7102".equals(errorCode)) {
            ToastUtil.showToast(R.string.me_in_user_blacklist_comment);
        } else if ("7101".equals(errorCode)) {
            ToastUtil.showToast(R.string.user_in_me_blacklist_comment);
        } else if ("7103".equals(errorCode)) {
            ToastUtil.showToast(R.string.user_in_me_blacklist_at);
        } else if ("7104".equals(errorCode)) {
            ToastUtil.showToast(R.string.me_in_user_blacklist_at);
        } else if ("9010".equals(errorCode)) {
            CommonUtils.showCertificationDialog(getActivity());
        } else if ("900016".equals(errorCode)) {
            ToastUtil.showToast(R.string.repeat_request_in_one_minute);
        } else {
            // For an unknown code during a feed load with nothing listed, the loading view shows
            // failure as well as the network toast.
            if (513 == type && isCommentListEnd()) {
                loadingView.showFailed();
            }
            ToastUtil.showToast(R.string.network_error);
        }
    }

    @Override
    public void onDataUpdate(int eventClass, Object... args) {
        NeoLog.debug(TAG, "dataModelUpdate");
        if (NeoObserverManager.FEED_DETAIL_REMARK == eventClass) {
            int id = (Integer)args[0];
            // feedId parses here, as this observer is registered only after that same parse
            // succeeds.
            if (id == Integer.parseInt(feedId)) {
                if (AccountPrefs.checkLoginAndNotify(getActivity())) {
                    return;
                }
                remarkContent = (String)args[1];
                remarkPhotoPath = (String)args[2];
                if(args[3] != null){
                    remarkUsers = (ArrayList<AtUser>) args[3];
                }
                Comment comment = buildComment(remarkContent, remarkPhotoPath, remarkUsers, null);
                sendComment(comment, true);
                action = "";
            }
        }
    }

    @Override
    public void onDataAdd(int eventClass, Object... args) {

    }

    @Override
    public void onDataRemove(int eventClass, Object... args) {

    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(FeedDetailContract.FeedDetailPresenterApi presenter) {
        // No op
    }

    /**
     * Reports viewing time and the photo index on show, for example 2 when the second photo is
     * visible.
     */
    public void reportPhotoView(String feedId, long mDuration) {
        NeoLog.debug(TAG, "feedId =="  + feedId + " ---- 第" + currentPhotoIndex + "张photo");
        ReYunTracker.trackDetailsDuration(getActivity(), feedId, String.valueOf(mDuration));
        ReYunTracker.trackFirstFewFeedBrowse(getContext(), feedId, String.valueOf(currentPhotoIndex));
    }

    /**
     * Starts at 1 and is changed only by the photo slider.
     */
    public int getCurrentPhotoIndex() {
        return currentPhotoIndex;
    }
}
