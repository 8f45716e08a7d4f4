/*
 * Shows one label or contest page: a header with cover, title, subscribe or join controls and
 * active-user avatars, above a pull-to-refresh list that switches between a photo grid loaded from
 * the network and a feed list read from the local feed table. onCreate reads the label from the
 * intent first, because mTagId and mType drive every request, layout choice and guide key, and
 * then reloadData fetches the tag info and the first grid page. Grid and tag-info callbacks post
 * their outcome to the main handler, which updates mDatas, the adapters, the list's pull mode and
 * the loading views. Feed-list requests go through FeedListSource; changes to the feed table wake
 * the content observer, which queries the rows for this label through the async query handler and
 * hands the cursor to the feed adapter. Subscribe and cancel replies change mLab and redraw the
 * subscribe button through a second handler.
 */
package cn.dradaria.neoshare.discovery.label;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.PreferenceHelper;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.ActiveUser;
import cn.dradaria.neoshare.discovery.model.GridListResponse;
import cn.dradaria.neoshare.discovery.model.Label;
import cn.dradaria.neoshare.discovery.model.LabelFeedItem;
import cn.dradaria.neoshare.discovery.model.TagInfoResponse;
import cn.dradaria.neoshare.discovery.view.ContestGuideView;
import cn.dradaria.neoshare.discovery.view.LabelGuideView;
import cn.dradaria.neoshare.discovery.view.NeoLabelDetailFloatBar;
import cn.dradaria.neoshare.discovery.view.NeoLabelDetailFloatBar.FloatBarListener;
import cn.dradaria.neoshare.discovery.view.NeoLabelDetailFloatBar.FloatBarType;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.FeedListAdapter;
import cn.dradaria.neoshare.feed.FeedListSource;
import cn.dradaria.neoshare.feed.FeedListSource.FeedListListener;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.friend.AddFriendsActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.db.contract.FeedContract;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.request.PrizeListResult;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.request.RequestParams;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.session.UserSession;
import cn.dradaria.neoshare.share.ImageGridActivity;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ImageLoaderProvider;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.JoinTopicBottomView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView.RefreshListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the header views and the bottom join bar, and as the
 * FeedListSource listener whose success and failure calls become handler messages.
 */
public class NeoLabelDetailCommonActivity extends AbstractActivity implements OnClickListener, FeedListListener {

  private static final String TAG = "NeoLabelDetailCommonActivity";

  /**
   * Values of mMode: grid is the default tab, and the list tab is entered only through the float
   * bar's tab selection.
   */
  private static final int TOGGLE_MODE_GRID = 0; // toggle mode to Grid

  private static final int TOGGLE_MODE_LIST = 1; // toggle mode to List

  /**
   * Message codes for the main handler's switch; each network or feed callback maps its outcome to
   * one of these so views change only on the handler's thread.
   */
  private static final int MSG_GRID_ENTRY_LIST_REFRESH = 3; // refresh grid

  private static final int MSG_LIST_SERVER_ERROR = 6; // grid request error

  /**
   * Posted when a grid or tag-info reply carries error code "1001"; the handler stops the refresh
   * and starts the login flow.
   */
  private static final int MSG_ACTIVITY_LAB_UNEXIST = 7;

  private static final int MSG_TAG_INFO_REFRESH = 9; // refresh tag info

  private static final int MSG_TAG_INFO_CLOSE_LOADING = 10; // load tag info error

  private static final int MSG_FEED_LIST_SUCCESS = 96;// list load success

  private static final int MSG_FEED_LIST_FAILED = 97;// list load failed

  /**
   * Posted 3000 ms after the no-selection tip appears, to fade it out.
   */
  private static final int MSG_NO_SELECTION_TIP_ANIMATION = 1111;

  /**
   * Request codes handed to ContestService.subscribe; mTagCallback matches them to tell subscribe
   * and cancel replies apart from tag-info replies, which use "request_tag_info".
   */
  final static String REQUEST_CODE_SUBSCRIBE = "subscribe";

  final static String REQUEST_CODE_SUBSCRIBE_CANCEL = "subscribe_cancel";

  private PullToRefreshListView mListView;

  /**
   * Taken from mLab.getId() in onCreate and used in every request, in the feed key "LAB"+id and in
   * the extras of launched activities.
   */
  private int mTagId;

  // type of label page, 0-Contest detail page, 1-Label detail page
  private int mType = 0;

  /**
   * Created and registered in onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver mPhotoChangeReceiver; // 删图片广播

  /**
   * Stays null until the first successful tag-info reply, so the rule and prize clicks return
   * early before then.
   */
  private TagInfoResponse mTagInfoResponse;

  /**
   * First parsed from the intent, then replaced by the server's label on each tag-info refresh;
   * subscribe replies change its subscribed flag and count in place.
   */
  private Label mLab;

  private QueryHandler mQueryHandler;

  private FeedListAdapter mFeedAdapter;

  /**
   * Two float bars are kept in step: this one is pinned in the activity layout and shown only when
   * the header has scrolled away, while mHeadFloatBar scrolls with the header; a tab selection on
   * either is applied to both.
   */
  private NeoLabelDetailFloatBar mFloatBar;

  private NeoLabelDetailFloatBar mHeadFloatBar;

  private View mHeadView; // header in listview

  private RelativeLayout mContestLayout;

  private LinearLayout mTagLayout;

  private RelativeLayout mSubscribeLayout;

  private RelativeLayout mHeadLayout;

  private RelativeLayout mActiveRoot;// 活动内容总的控制的布局

  private RelativeLayout mGuideRoot;// 引导父布局

  /**
   * Set by showGuide and cleared when the guide is tapped or closed with back, so the back key
   * closes the guide before leaving the page.
   */
  private boolean mIsGuideShowing = false;// 记录引导页面是否展示

  private ImageView mActivityRuleView;

  private ImageView mPrizePhotoView;

  private ImageView mTagPicture;

  private TextView mTagTitle; // label title

  private LinearLayout mActiveUsersLayout; // indicate active users

  private TextView mNoSelectionTip; // no selection tip

  private TextView mTotalSub;

  private TextView mSubscribeOrCancel;

  private ImageView mSubscribeStatus;

  private TextView mJoin;

  private JoinTopicBottomView mJoinBottom;

  private LoadingView mLoadingView; // loading view for list

  private LoadingView mFullLoadingView;

  /**
   * The same list object is handed to mGridAdapter, so adding to or removing from it and then
   * calling notifyDataSetChanged redraws the grid; grid pages hold 18 items.
   */
  ArrayList<LabelFeedItem> mDatas = new ArrayList<LabelFeedItem>();

  LabelGridAdapter mGridAdapter;

  private int mMode = TOGGLE_MODE_GRID; // current page tab mode

  /**
   * Reset to 1 on pull-down; on pull-up it is derived from the number of grid items already held
   * and the page size 18.
   */
  private int mGridPageIndex = 1; // page index used by grid request

  private int mPageIndex = 1; // page index used by feed request

  /**
   * Feed loader keyed by "LAB" plus the tag id, the same key the content observer searches for in
   * the remark column.
   */
  private FeedListSource mFeedLoader;
  /**
   * How many rows the observer's query reads from the feed table: 3 after a refresh, and the
   * current adapter count plus 3 on load-more, so with 6 rows shown a load-more makes the next
   * query read 9.
   */
  private int mLoadCount = 3;

  /**
   * Looked up only when the SDK is above KITKAT and immersive mode is supported; every later use
   * repeats that check because the field stays null otherwise.
   */
  private View mStatuBarOccupy; // distance between contents and statusbar

  /**
   * Runs onChange on the main thread through a Handler made at field initialisation; it is
   * registered for the feed content URI and its descendants, so any change to stored feeds
   * re-reads this label's rows.
   */
  private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
    @Override
    public boolean deliverSelfNotifications() {
      return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
      AppLog.verbose(TAG, "onChange  self=" + selfChange);
      super.onChange(selfChange);

      // reload the cached feeds of this label
      try {
        final Uri.Builder feedUriBuilder = FeedContract.CONTENT_URI.buildUpon();
        // Builds an offset,count window from row 0, e.g. mLoadCount 6 gives "0,6", handed to the
        // provider in the key.limit query parameter.
        final String limitValue = "0," + mLoadCount;
        AppLog.debug(TAG, "startAsyncQuery,limitValue:" + limitValue);
        feedUriBuilder.appendQueryParameter("key.limit", limitValue);
        final StringBuilder where = new StringBuilder();

        // Same key string the FeedListSource was created with, so only rows stored for this label
        // match.
        String labelId = Feed.FeedType.LAB.name() + mTagId;
        where.append("remark LIKE '%(").append(AppUtils.toRemarkKey(labelId)).append(")%'");
        // Drops a query with token 129 that has not started yet, so a burst of changes does not
        // queue one query per change; onQueryComplete handles only token 129.
        mQueryHandler.cancelOperation(129);
        // Rows come out by state ascending, then by feed_id from highest to lowest.
        mQueryHandler.startQuery(129, null, feedUriBuilder.build(), null, where.toString(), null,
            "state ASC,feed_id DESC ");
      } catch (SQLiteException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Pull gestures act on the current tab only; the header's tag info is re-requested on every
   * pull-down whatever the tab.
   */
  RefreshListener refreshListener = new RefreshListener() {

    @Override
    public void onPullDownToRefresh() {

      requestTagInfo();
      if (mMode == TOGGLE_MODE_GRID) {
        // Restarts the grid at page 1; the "grid_refresh" code makes the handler clear mDatas
        // before adding the reply.
        mGridPageIndex = 1;
        requestGridList("grid_refresh");
      } else if (mMode == TOGGLE_MODE_LIST) {
        refreshFeedList();
      }
    }

    @Override
    public void onPullUpToRefresh() {

      if (mMode == TOGGLE_MODE_GRID) {
        // "grid_load_more" makes the handler append the reply instead of replacing the grid.
        mGridPageIndex = AppUtils.getPageIndex(mDatas.size(), 18);
        requestGridList("grid_load_more");

      } else if (mMode == TOGGLE_MODE_LIST) {
        loadMoreFeedList();
      }
    }
  };

  /**
   * Field initialiser runs on the thread that builds the activity, so this handler and everything
   * it touches run on the main thread.
   */
  Handler handler = new Handler() {
    public void handleMessage(android.os.Message msg) {
      Bundle data = msg.getData();
      switch (msg.what) {
        case MSG_GRID_ENTRY_LIST_REFRESH:
          AppLog.verbose("ct", "ct-->GRID_LIST_REFRESH");
          mListView.onRefreshComplete();
          mLoadingView.hide();

          // The request code carried in the message data decides between replacing and appending.
          String requestCode = msg.getData().getString("requestCode");
          List<LabelFeedItem> lstItem = (List<LabelFeedItem>) msg.obj;

          if (lstItem != null && lstItem.size() != 0) {
            AppLog.verbose("ct", "ct-->showGridPostsPhotos requestCode:" + requestCode);
            // A pull-down replaces the grid, a load-more appends to it.
            if (requestCode.equals("grid_refresh")) {
              mDatas.clear();
            }
            mDatas.addAll(lstItem);

            // A page shorter than 18 is the last one, so pull-up is turned off by the no-more-data
            // state; a full page re-enables pulling from both ends.
            if (lstItem.size() < 18) {
              mListView.showNoMoreData();
            } else {
              mListView.setMode(Mode.BOTH);
            }

            mGridAdapter.notifyDataSetChanged();
          } else {
            // On an empty reply, no-more-data is shown when fewer than 18 items are held or the
            // count is an exact multiple of 18, e.g. 36 held; the empty tip then appears only if
            // mDatas is empty.
            if ((mDatas.size() < 18) || ((mDatas.size() % 18) == 0)) {
              mListView.showNoMoreData(); // no more data
            }
            showNoFeedTip();
          }
          break;

        // Touches grid state only when the grid tab is showing; pull-up is disabled and the error
        // view appears only if nothing is on screen, so a failed load-more keeps the items already
        // shown.
        case MSG_LIST_SERVER_ERROR:
          // grid request error, close progress
          if (mMode == TOGGLE_MODE_GRID) {
            mListView.setMode(Mode.PULL_FROM_START);
            if (mDatas.size() == 0) {
              mLoadingView.showError(getString(R.string.detail_network_error));
            }
          }
          mListView.onRefreshComplete();
          break;

        case MSG_ACTIVITY_LAB_UNEXIST:
          mListView.setMode(Mode.PULL_FROM_START);
          mListView.onRefreshComplete();
          AppUtils.startLogin(NeoLabelDetailCommonActivity.this, "request_active");
          break;

        // The full-screen loading view is hidden only on this first successful tag-info reply
        // path; later refreshes find it already hidden.
        case MSG_TAG_INFO_REFRESH:
          AppLog.verbose("ct", "ct-->TAG_INFO_REFRESH");
          if (mFullLoadingView.isShown()) {
            mFullLoadingView.hide();
          }
          // msg.obj is response.getResult() from the tag callback; its data is the
          // TagInfoResponse, whose label replaces mLab so later clicks use the server's flags.
          PrizeListResult result = (PrizeListResult) msg.obj;
          ArrayList<ActiveUser> activeUsers = null;
          mTagInfoResponse = (TagInfoResponse) result.getData();
          mLab = mTagInfoResponse.label;
          setJoinButtonBar(mLab.getJoinStatus());
          // Label pages show the publish count, contest pages switch to the contest post text;
          // either way the label's post count is written into both float bars.
          int totalSubTextResId = R.string.publish_num;
          loadCover();

          if (mType == 0) {// contest detail
            totalSubTextResId = R.string.contest_post_num;
            setupContestButton();
          } else if (mType == 1) {// label detail
            updateSubscribeNum();
            updateSubscribeView(mLab.canSubscribe(),mLab.isSubscribed(),false);
          }

          String totalSubStr = getApplicationContext().getString(totalSubTextResId, mLab.getPostCount() + "");
          mHeadFloatBar.setCountText(totalSubStr);
          mFloatBar.setCountText(totalSubStr);

          // Each page type shows its guide once: the preference defaults to true until hideGuide
          // writes false for that type's key.
          if ((mType == 0) && PreferenceHelper.getBoolean(XApplication.getContext(), "GUIDE_FIRST_CONTEST_DETAIL", true)) {// 赛事第一次进入展示引导
            ContestGuideView contestGuideView = new ContestGuideView(XApplication.getContext());
            showGuide(contestGuideView);
            contestGuideView.setTargets(mActivityRuleView, mJoin, mPrizePhotoView).show();
          } else if ((mType == 1) && PreferenceHelper.getBoolean(XApplication.getContext(), "GUIDE_FIRST_LABEL_DETAIL", true)) {// 标签第一次进入展示引导
            // The label guide is shown only when there is something to point at: a subscribe
            // button, a join bar, or both, and the flags tell LabelGuideView which targets to
            // mark.
            boolean showSubGuide = mLab.canSubscribe();
            boolean showJoinGuide = "enable".equals(mLab.getJoinStatus());
            if (showSubGuide || showJoinGuide) {
              LabelGuideView labelGuideview = new LabelGuideView(XApplication.getContext(), showSubGuide, showJoinGuide);
              showGuide(labelGuideview);
              labelGuideview.setTargets(mSubscribeLayout, mJoinBottom).show();
            }
          }
          activeUsers = mTagInfoResponse.activeUsers;
          buildActiveUsers(activeUsers);

          mTagTitle.setText(mLab.getName());

          break;

        // Switches to the failed state, whose retry button calls reloadData, only while the full
        // loading view is still shown; a failed tag refresh after content has appeared leaves the
        // page as it is.
        case MSG_TAG_INFO_CLOSE_LOADING:
          if (mFullLoadingView.isShown()) {
            mFullLoadingView.showFailed();
          }
          break;

        // For "get_feed_subject" only the pull mode changes: fewer than 3 loaded disables pull-up,
        // 3 or more enables both ends, and 0 leaves the mode unchanged.
        case MSG_FEED_LIST_SUCCESS: {
          AppLog.verbose("ct", "ct-->FEED LIST SUCCESS");
          int loadcount = data.getInt("loadcount");
          String action = data.getString("action");
          if ("get_feed_subject".equals(action)) {
            if (loadcount > 0) {
              if (loadcount < 3) {
                mListView.setMode(Mode.PULL_FROM_START);
              } else {
                mListView.setMode(Mode.BOTH);
              }
            }
          } else {
            // Other actions end the refresh; a short page in the list tab shows no-more-data when
            // rows exist, or the empty tip when the page and the adapter are both empty, and then
            // disables pull-up.
            mListView.onRefreshComplete();
            if (loadcount < 3 && mMode == TOGGLE_MODE_LIST) {
              if (mFeedAdapter.getCount() != 0) {
                mListView.showNoMoreData();
              } else {
                if (loadcount == 0) {
                  showNoFeedTip();
                }
              }
              mListView.setMode(Mode.PULL_FROM_START);
            } else {
              mListView.setMode(Mode.BOTH);
            }
          }
        }
          break;

        // List-tab state is reset only when that tab is showing; error code "1001" starts login,
        // any other failure shows a network toast.
        case MSG_FEED_LIST_FAILED: {
          AppLog.verbose("ct", "ct-->FEED LIST FAILED");
          if (mMode == TOGGLE_MODE_LIST) {
            mListView.setMode(Mode.PULL_FROM_START);

            if (mFeedAdapter.getCount() == 0) {
              mLoadingView.showError(getString(R.string.detail_network_error));
            }
          }
          mListView.onRefreshComplete();
          String errorCode = data.getString("errorCode");
          if ("1001".equals(errorCode)) {
            AppUtils.startLogin(XApplication.getContext(), "getFeedList");
          } else {
            ToastUtil.show(R.string.network_error);
          }
        }
          break;
        // Fades the tip from opaque to transparent over 800 ms and then sets it GONE, which is the
        // state the prize click checks before showing it again.
        case MSG_NO_SELECTION_TIP_ANIMATION:
          AlphaAnimation noSelAnim = new AlphaAnimation(1, 0);
          noSelAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
              // nothing to do
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
              // nothing to do
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              mNoSelectionTip.setVisibility(View.GONE);
            }
          });
          noSelAnim.setDuration(800);
          mNoSelectionTip.startAnimation(noSelAnim);
          break;
        default:
          break;
      }
    };
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Calls the base class's two-argument onCreate; the page returns at once if the activity is
    // already finishing.
    super.onCreate(savedInstanceState, false);
    if (isFinishing()) {
      return;
    }
    setContentView(R.layout.neo_label_detail_activity);
    setWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    setStatusBarColor(Color.TRANSPARENT);

    // Either the "data" Serializable or the "datajson" string must be present, since mLab is
    // dereferenced right after.
    Serializable serializable = getIntent().getSerializableExtra("data");
    if (serializable != null) {
      mLab = (Label) serializable;
    } else {
      String dataJson = getIntent().getStringExtra("datajson");
      if (!TextUtils.isEmpty(dataJson)) {
        mLab = new Label();
        mLab.parseJson(dataJson);
      }
    }

    mTagId = mLab.getId();
    String type = mLab.getType();

    AppLog.debug("ct-->mTagId = " + mTagId + " mType = " + type);
    mFeedAdapter = new FeedListAdapter(XApplication.getContext());
    // The key passed here must match the one built in the content observer, or stored feeds of
    // this label would never be queried.
    mFeedLoader = new FeedListSource(Feed.FeedType.LAB.name() + mTagId, true);
    mFeedLoader.setListener(this);
    mQueryHandler = new QueryHandler(XApplication.getContext().getContentResolver());

    // Registered on the application's resolver before any data is loaded and unregistered in
    // onDestroy.
    XApplication.getContext().getContentResolver().registerContentObserver(FeedContract.CONTENT_URI, true, mContentObserver);
    // set data source type
    if ("activity".equals(type)) {
      mType = 0;
    } else if ("external_activity".equals(type)) {
      mType = 0;
    } else if ("hot_tag".equals(type) || "hot_topic".equals(type) || "official_certification_tag".equals(type) || "official_creation_tag".equals(type) || "topic".equals(type)
        || "user_defined_tag".equals(type)) {
      mType = 1;
    } else if (TextUtils.isEmpty(type)) {
      mType = 1;
    }

    // The header is inflated without a parent and added to the list further down, so its views are
    // found through mHeadView rather than the activity.
    mHeadView = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.neo_label_detail_headview, null);
    mHeadLayout = (RelativeLayout) mHeadView.findViewById(R.id.rl_layout);
    mHeadFloatBar = (NeoLabelDetailFloatBar) mHeadView.findViewById(R.id.head_bar_root);
    mHeadFloatBar.init(FloatBarType.LABEL_DETAIL, this, mFloatBarListener, false);
    mActivityRuleView = (ImageView) mHeadView.findViewById(R.id.iv_activity_rule);
    mPrizePhotoView = (ImageView) mHeadView.findViewById(R.id.iv_prize_photo);
    mTagLayout = (LinearLayout) mHeadView.findViewById(R.id.ll_tag_layout);
    mTagPicture = (ImageView) mHeadView.findViewById(R.id.tag_picture);
    mContestLayout = (RelativeLayout) mHeadView.findViewById(R.id.rl_contest_layout);
    mTotalSub = (TextView) mHeadView.findViewById(R.id.total_sub_num);
    mSubscribeLayout = (RelativeLayout) mHeadView.findViewById(R.id.rl_subscribe_layout);
    mSubscribeOrCancel = (TextView) mHeadView.findViewById(R.id.tv_subscribe_or_cancel);
    mSubscribeStatus = (ImageView) mHeadView.findViewById(R.id.iv_subscribe_status);
    mTagTitle = (TextView) mHeadView.findViewById(R.id.tv_tag_title);
    mJoin = (TextView) mHeadView.findViewById(R.id.join_contest);
    mActiveUsersLayout = (LinearLayout) mHeadView.findViewById(R.id.ll_active_users);
    mNoSelectionTip = (TextView) mHeadView.findViewById(R.id.tv_no_selection_tip);
    mActiveRoot = (RelativeLayout) mHeadView.findViewById(R.id.rl_active_root);
    // 设置背景图宽高
    DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
    int width = metrics.widthPixels;
    LayoutParams lp = mTagPicture.getLayoutParams();
    // The cover is scaled to a 1080:600 ratio of the screen width, e.g. 1080 px wide gives 600 px
    // and 720 px gives 400 px; the header layout gets the same height.
    lp.height = (width * 600) / 1080;
    mTagPicture.setLayoutParams(lp);
    lp = mHeadLayout.getLayoutParams();
    lp.height = (width * 600) / 1080;
    mHeadLayout.setLayoutParams(lp);
    mSubscribeOrCancel.setOnClickListener(this);
    mActiveRoot.setOnClickListener(this);
    mPrizePhotoView.setOnClickListener(this);
    mActivityRuleView.setOnClickListener(this);
    // Contest pages draw their cover and join button from the intent's label at once; label pages
    // show the title and a subscribe button forced visible until the server says whether the label
    // can be subscribed.
    if (mType == 0) {
      mContestLayout.setVisibility(View.VISIBLE);
      mTagLayout.setVisibility(View.GONE);
      // set background
      loadCover();
      setupContestButton();
    } else if (mType == 1) {
      mContestLayout.setVisibility(View.GONE);
      mTagLayout.setVisibility(View.VISIBLE);
      mTagTitle.setText(mLab.getName());
      updateSubscribeView(true, mLab.isSubscribed(), false);
    }
    mFloatBar = (NeoLabelDetailFloatBar) findViewById(R.id.rl_float_bar_root);
    mFloatBar.init(FloatBarType.LABEL_DETAIL, this, mFloatBarListener, true);
    // The pinned bar is set up here; it stays hidden until the scroll listener decides the header
    // is out of view.
    mFloatBar.prepare();

    mLoadingView = (LoadingView) findViewById(R.id.active_loading);
    mLoadingView.setLoadingIcon(R.drawable.nubia_res_spinner_48_inner_holo);
    mLoadingView.setFailedIcon(R.drawable.failed);
    mFullLoadingView = (LoadingView) findViewById(R.id.full_loading_view);
    mFullLoadingView.setFailedIcon(R.drawable.failed);
    mFullLoadingView.setOnRetryClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        reloadData();
      }
    });

    mJoinBottom = (JoinTopicBottomView) findViewById(R.id.join_activity_bottom);
    mJoinBottom.setOnClickListener(this);
    mListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
    // Only pull-down is allowed at first; pull-up is enabled once a full page of results arrives.
    mListView.setMode(Mode.PULL_FROM_START);
    mListView.addHeaderView(mHeadView);
    mListView.setOnRefreshListener(refreshListener);
    mListView.setOnScrollListener(scrollListener);
    mListView.setBottomView(mJoinBottom);
    // The grid is the first tab shown, so its adapter is attached first; the float bar swaps
    // adapters on tab changes.
    mGridAdapter = new LabelGridAdapter(XApplication.getContext(), mDatas);
    mListView.setAdapter(mGridAdapter);
    mMode = TOGGLE_MODE_GRID;

    // set distance between contents and statusbar
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && LoginHelper.isImmersiveSupported()) {
      mStatuBarOccupy = this.findViewById(R.id.occupy_statusbar);
      LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) mStatuBarOccupy.getLayoutParams();
      lps.height = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_40);
      mStatuBarOccupy.setLayoutParams(lps);
      View back = this.findViewById(R.id.immersive_status_bar);
      FrameLayout.LayoutParams lps2 = (FrameLayout.LayoutParams) back.getLayoutParams();
      lps2.height = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_370);
      back.setLayoutParams(lps2);
    }

    // set join activity bar visible by default, visibility will get confirmed
    // by next data request
    setJoinButtonBar("enable");

    if (mPhotoChangeReceiver == null) {
      mPhotoChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          // Only photo-delete broadcasts are handled; the deleted feed id is wrapped in a
          // LabelFeedItem so that ArrayList.remove can find the grid entry through equals,
          // removing the first match.
          if (intent.getAction().equals("PHOTO_CHANGE")
              && "photo_delete".equals(intent.getStringExtra("type"))) {
            String id = intent.getStringExtra("feed_id");
            if (mDatas != null) {
              LabelFeedItem item = new LabelFeedItem(id);
              mDatas.remove(item);
              mGridAdapter.notifyDataSetChanged();
            }
            // If the deletion emptied the current tab, the empty tip replaces the grid.
            showNoFeedTip();
          }

        }
      };
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction("PHOTO_CHANGE");
    // Registered on the activity and unregistered in onDestroy.
    registerReceiver(mPhotoChangeReceiver, filter);

    reloadData();
  }

  @Override
  public void onBackPressed() {
    // An open guide is closed first, and a second back press leaves the page.
    if (mIsGuideShowing) {
      hideGuide();
      mIsGuideShowing = false;
    } else {
      super.onBackPressed();
    }
  }

  /**
   * set the join activity bar visibility.
   * 
   * @param canJoin
   */
  private void setJoinButtonBar(String canJoin) {
    if (mType == 0) {
      mJoinBottom.setVisibility(View.GONE);
    } else {
      AppLog.debug("ct-->setJoinButtonBar canJoin = " + canJoin);
      mJoinBottom.setVisibility("enable".equals(canJoin) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * 更新订阅数
   */
  private void updateSubscribeNum() {
    // The subscriber count from mLab is formatted into the subscribe_num string.
    mTotalSub.setText(getApplicationContext().getString(R.string.subscribe_num, mLab.getSubscribeCount() + ""));
  }

  /**
   * 设置参赛按钮状态及监听
   */
  private void setupContestButton() {
    if ("enable".equals(mLab.getJoinStatus())) {
      mJoin.setText(R.string.participaate_now);
      mJoin.setBackgroundResource(R.drawable.particpate_now);
      mJoin.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          boolean requireLogin = checkLoginRequired();
          if (!requireLogin) {
            Intent intent = new Intent(getApplicationContext(), ImageGridActivity.class);
            intent.putExtra("label_name", mLab.getName());
            intent.putExtra("label_id", "" + mTagId);
            startActivity(intent);
          }
        }
      });
    } else {
      mJoin.setText(R.string.contest_over);
      mJoin.setBackgroundResource(R.drawable.contest_over);
      mJoin.setClickable(false);
    }
  }

  /**
   * 设置订阅或取消订阅按钮状态
   * @param canSubscribe 是否可以订阅
   * @param subscribed 是否已订阅
   * @param isLoading 是否正在加载
   */
  private void updateSubscribeView(boolean canSubscribe, boolean subscribed, boolean isLoading) {
    if (canSubscribe) {
      mSubscribeLayout.setVisibility(View.VISIBLE);
      if (isLoading) {
        mSubscribeOrCancel.setVisibility(View.GONE);
        mSubscribeStatus.setVisibility(View.VISIBLE);
        mSubscribeStatus.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.comment_sending));
      } else {
        mSubscribeStatus.clearAnimation();
        mSubscribeOrCancel.setVisibility(View.VISIBLE);
        mSubscribeStatus.setVisibility(View.GONE);

        // 根据返回状态设置按钮UI
        if (subscribed == true) {
          mSubscribeOrCancel.setText(R.string.subscribed);
          mSubscribeOrCancel.setBackgroundResource(R.drawable.contest_over);
        } else {
          mSubscribeOrCancel.setText(R.string.subscribe);
          mSubscribeOrCancel.setBackgroundResource(R.drawable.particpate_now);
        }
      }
    } else {
      mSubscribeLayout.setVisibility(View.GONE);
    }
  }

  /**
   * load cover image
   */
  private void loadCover() {
    String url = mLab.getCoverUrl();
    AppLog.debug("ct-->loadCover  coverUrl : " + url);
    if (!TextUtils.isEmpty(url)) {
      ImageLoaderProvider.getImageLoader().displayImage(mLab.getCoverUrl(), mTagPicture, AppUtils.getCoverOptions());
    }
  }

  /**
   * Reload all data, including label info, list data, etc.
   */
  final void reloadData() {
    mFullLoadingView.showLoading();
    requestTagInfo();
    requestGridList("grid_refresh");
  }

  @Override
  public void onFeedListSuccess(String action, int loadcount, int effectiveCount) {
    AppLog.info(TAG, "NeoLabelDetail onSuccess-->" + System.currentTimeMillis());
    Bundle data = new Bundle();
    data.putString("action", action);
    data.putInt("loadcount", loadcount);
    data.putInt("effectiveCount", effectiveCount);
    Message msg = handler.obtainMessage();
    msg.what = MSG_FEED_LIST_SUCCESS;
    msg.setData(data);
    handler.sendMessageDelayed(msg, 100);
  }

  @Override
  public void onFeedListFailed(String action, String errorCode) {
    AppLog.info(TAG, "NeoLabelDetail onFailed-->" + System.currentTimeMillis());
    Bundle data = new Bundle();
    data.putString("action", action);
    data.putString("errorCode", errorCode);
    Message msg = handler.obtainMessage(MSG_FEED_LIST_FAILED);
    msg.setData(data);
    msg.sendToTarget();
  }

  /**
   * Pinned-bar visibility is decided from the header's position so that exactly one of the two
   * float bars is visible.
   */
  OnScrollListener scrollListener = new OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
        // Past position 1, meaning the header and the first row, the header is off screen, so the
        // pinned bar and the status-bar spacer appear.
        if (mListView.getFirstVisiblePosition() > 1) {
          if (!mFloatBar.isShown()) {
            mFloatBar.setVisibility(View.VISIBLE);
            mFloatBar.onShow();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && LoginHelper.isImmersiveSupported()) {
              mStatuBarOccupy.setVisibility(View.VISIBLE);
            }
          }
        } else {

          // While the header's bottom is still below its own bar's height, e.g. bottom 300 and bar
          // 120 leaves 180, the header bar is visible, so the pinned one is hidden and the header
          // bar restored.
          if ((mHeadView.getBottom() - mHeadFloatBar.getHeight()) > 0) {
            if (mFloatBar.isShown()) {
              mFloatBar.setVisibility(View.GONE);
              mHeadFloatBar.onRestore();
              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && LoginHelper.isImmersiveSupported()) {
                mStatuBarOccupy.setVisibility(View.GONE);
              }
            }
          }
        }
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // With no rows in the current tab, scroll events leave both bars as they are.
      if ((mMode == TOGGLE_MODE_GRID) && ((mGridAdapter == null) || (mGridAdapter.getCount() == 0))) { return; }
      if ((mMode == TOGGLE_MODE_LIST) && ((mFeedAdapter == null) || (mFeedAdapter.getCount() == 0))) { return; }
      if ((mHeadView.getBottom() - mHeadFloatBar.getHeight()) > 0 && firstVisibleItem <= 1) {
        if (mFloatBar.isShown()) {
          mFloatBar.setVisibility(View.GONE);
          mHeadFloatBar.onRestore();
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && LoginHelper.isImmersiveSupported()) {
            mStatuBarOccupy.setVisibility(View.GONE);
          }
        }
      } else {
        if (!mFloatBar.isShown()) {
          mFloatBar.setVisibility(View.VISIBLE);
          mFloatBar.onShow();
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && LoginHelper.isImmersiveSupported()) {
            mStatuBarOccupy.setVisibility(View.VISIBLE);
          }

        }
      }

    }

  };

  /**
   * Position 1 selects the grid and position 2 the list; selecting the tab already showing changes
   * nothing beyond the tab highlight.
   */
  FloatBarListener mFloatBarListener = new FloatBarListener() {
    @Override
    public void onTabSelected(int Position) {
      mFloatBar.selectTab(Position);
      mHeadFloatBar.selectTab(Position);
      if (Position == 1) {
        if (mMode != TOGGLE_MODE_GRID) {
          // Leaving one tab for the other hides the pinned bar and restores the header bar, since
          // the new adapter starts from the top.
          if (mFloatBar.isShown()) {
            mFloatBar.setVisibility(View.GONE);
            mHeadFloatBar.onRestore();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && LoginHelper.isImmersiveSupported()) {
              mStatuBarOccupy.setVisibility(View.GONE);
            }

          }

          mMode = TOGGLE_MODE_GRID;

          // An empty grid is loaded from page 1; otherwise the held items are shown again with
          // pull-up enabled.
          if (mDatas.size() == 0) {
            mListView.setMode(Mode.PULL_FROM_START);
            requestGridList("grid_refresh");
          } else {
            mListView.setMode(Mode.BOTH);
            mLoadingView.hide();
          }
          mListView.setAdapter(mGridAdapter);
        }
      } else {
        if (Position == 2) {
          if (mMode != TOGGLE_MODE_LIST) {

            if (mFloatBar.isShown()) {
              mFloatBar.setVisibility(View.GONE);
              mHeadFloatBar.onRestore();
              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && LoginHelper.isImmersiveSupported()) {
                mStatuBarOccupy.setVisibility(View.GONE);
              }
            }
            mMode = TOGGLE_MODE_LIST;
            // An empty feed list is refreshed from its first page; otherwise the cursor already in
            // the adapter is reused.
            if (mFeedAdapter.getCount() == 0) {
              mListView.setMode(Mode.PULL_FROM_START);
              refreshFeedList();
            } else {
              mListView.setMode(Mode.BOTH);
              mLoadingView.hide();
            }
            mListView.setAdapter(mFeedAdapter);
          }
        }
      }
    }
  };

  /**
   * Feed pages hold 3 items; for load-more the last item's time is sent as "time" so the server
   * continues after it.
   */
  private RequestParams buildFeedListRequest(int pageIndex, String fromId) {
    RequestParams params = new RequestParams();
    params.put("token_id", LoginHelper.getToken(XApplication.getContext()));
    params.put("tag_id", mTagId);
    params.put("page_index", pageIndex);
    params.put("page_size", 3);
    if (!TextUtils.isEmpty(fromId)) {
      params.put("time", fromId);
    }
    AppLog.debug("NeoLabelFeedListSource", "ct-->tag_id: " + mTagId + "  pageIndex: " + pageIndex + "  pageSize:  3");
    return params;
  }

  /**
   * reload the feed list from its first page
   */
  private void refreshFeedList() {
    // Resetting mLoadCount to 3 makes the next observer query read just the first page of stored
    // rows.
    mPageIndex = 1;
    AppLog.debug(TAG, "refresh,data count=" + mFeedAdapter.getCount());
    mLoadCount = 3;
    if (mFeedAdapter.getCount() == 0) {
      mLoadingView.showLoading();
    }
    RequestParams params = buildFeedListRequest(mPageIndex, null);
    // If the loader refuses to start a request, the pull spinner is ended here because no callback
    // will arrive.
    if (!mFeedLoader.refresh(UserSession.getCurrentSession(), params)) {
      mListView.onRefreshComplete();
    }
  }

  /**
   * load the next page of the feed list
   */
  private void loadMoreFeedList() {
    AppLog.debug(TAG, "loadMore,data count=" + mFeedAdapter.getCount());
    // The page index comes from the rows already in the adapter with page size 3, and the observer
    // window grows by 3 rows to take in the new page.
    mPageIndex = AppUtils.getPageIndex(mFeedAdapter.getCount(), 3);
    if (mFeedAdapter.getCount() == 0) {
      mLoadingView.showLoading();
    }
    mLoadCount = mFeedAdapter.getCount() + 3;
    AppLog.debug(TAG, "loadMore,mLoadedCount=" + mLoadCount);
    RequestParams params = buildFeedListRequest(mPageIndex, mFeedAdapter.getLastTime());
    if (!mFeedLoader.loadMore(UserSession.getCurrentSession(), params)) {
      mListView.onRefreshComplete();
    }
  }

  /**
   * request tag information
   */
  private void requestTagInfo() {
    // The reply comes back to mTagCallback with the "request_tag_info" code.
    ContestService.INSTANCE.requestTagInfo(mTagId, "request_tag_info", mTagCallback);
  }

  /**
   * request grid list
   */
  private void requestGridList(String requestCode) {
    // The loading view appears only while the grid is empty, so a load-more does not cover
    // existing items.
    if (mGridAdapter.getCount() == 0) {
      mLoadingView.showLoading();
    }

    // Requests pages of 18; the result and its request code are passed to the handler, which
    // decides between replace and append.
    ContestService.INSTANCE.requestGridList(mTagId, mGridPageIndex, 18, -1, requestCode, new RequestCallback() {
      @Override
      public void onStart(final String requestCode) {

      }

      @Override
      public void onSuccess(final String result, String requestCode) {
        AppLog.verbose("ct", "ct-->getGridListData :" + result);
        GridListResponse response = new GridListResponse();
        response.parse(result);
        // Code 1 is success; error code "1001" and all other failures go to separate handler
        // messages.
        if (response.getCode() == 1) {

          Message msg = handler.obtainMessage(MSG_GRID_ENTRY_LIST_REFRESH, response.getResult());
          Bundle data = new Bundle();
          data.putString("requestCode", requestCode);
          msg.setData(data);
          handler.sendMessage(msg);
        } else if ("1001".equals(response.getErrorCode())) {
          handler.sendEmptyMessage(MSG_ACTIVITY_LAB_UNEXIST);
        } else {
          handler.sendEmptyMessage(MSG_LIST_SERVER_ERROR);
        }
      }

      @Override
      public void onError(final ServiceError error, String requestCode) {
        AppLog.verbose("ct", "ct-->getGridListData onError code:" + error.getStateCode());
        handler.sendEmptyMessage(MSG_LIST_SERVER_ERROR);
      }
    });
  }

  /**
   * Shared by the tag-info and subscribe requests; the request code routes each reply, and errors
   * on subscribe or cancel redraw the button from the unchanged mLab.
   */
  RequestCallback mTagCallback = new RequestCallback() {
    // Message 1 redraws the subscriber count and the subscribe button from mLab, ending the
    // loading spinner started by the click.
    final Handler updateHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case 1:
            updateSubscribeNum();
            boolean canSubscribe = mLab.canSubscribe();
            boolean subscribed = mLab.isSubscribed();
            updateSubscribeView(canSubscribe, subscribed, false);
            break;
        }
      }
    };

    @Override
    public void onStart(final String requestCode) {
    }

    @Override
    public void onSuccess(final String result, String requestCode) {
      if ("request_tag_info".equals(requestCode)) {
        TagInfoResponse response = new TagInfoResponse();
        AppLog.verbose("ct", "ct-->getTagInfoData :" + result);
        response.parse(result);

        if (response.getCode() == 1) {
          Message msg = handler.obtainMessage(MSG_TAG_INFO_REFRESH, response.getResult());
          handler.sendMessage(msg);
        } else if ("1001".equals(response.getErrorCode())) {
          handler.sendEmptyMessage(MSG_ACTIVITY_LAB_UNEXIST);
        } else {
          handler.sendEmptyMessage(MSG_TAG_INFO_CLOSE_LOADING);
        }

      } else if (REQUEST_CODE_SUBSCRIBE.equals(requestCode)) {
        AppLog.verbose("ct", "ct-->subscribe :" + result);
        JsonBaseParser answer = new JsonBaseParser();
        answer.onRawResponse(result);
        // A refusal from the server redraws from the unchanged mLab, as onError does.
        if (answer.getErrorCode() != 1) {
          updateHandler.sendEmptyMessage(1);
          return;
        }
        // A successful subscribe sets the flag and adds one to the count before the redraw.
        mLab.setSubscribed(true);
        mLab.setSubscribeCount(mLab.getSubscribeCount() + 1);
        updateHandler.sendEmptyMessage(1);
        // Returns the label id, action 65 and the new total to the caller, and broadcasts that the
        // subscription changed.
        Intent dataIntent = new Intent();
        dataIntent.putExtra("label_id", mTagId);
        dataIntent.putExtra("action", 65);
        dataIntent.putExtra("totalSubscribe", mLab.getSubscribeCount());
        setResult(Activity.RESULT_OK, dataIntent);
        sendBroadcast(new Intent("cn.dradaria.neoshare.label.subscribe_changed"));
      } else if (REQUEST_CODE_SUBSCRIBE_CANCEL.equals(requestCode)) {
        AppLog.verbose("ct", "ct-->subscribe cancel :" + result);
        JsonBaseParser answer = new JsonBaseParser();
        answer.onRawResponse(result);
        if (answer.getErrorCode() != 1) {
          updateHandler.sendEmptyMessage(1);
          return;
        }
        mLab.setSubscribed(false);
        // The count is clamped at zero, so 0 stays 0 instead of becoming -1.
        int subcount = mLab.getSubscribeCount() - 1;
        mLab.setSubscribeCount(subcount < 0 ? 0 : subcount);
        updateHandler.sendEmptyMessage(1);
        Intent dataIntent = new Intent();
        dataIntent.putExtra("label_id", mTagId);
        // Action 66 marks a cancelled subscription in the returned result.
        dataIntent.putExtra("action", 66);
        dataIntent.putExtra("totalSubscribe", mLab.getSubscribeCount());
        setResult(Activity.RESULT_OK, dataIntent);
        sendBroadcast(new Intent("cn.dradaria.neoshare.label.subscribe_changed"));

      }

    }

    @Override
    public void onError(final ServiceError error, String requestCode) {
      AppLog.verbose("ct", "ct--> onError code:" + error.getStateCode());
      if ("request_tag_info".equals(requestCode)) {
        AppLog.verbose("ct", "ct-->getTagInfoData onError code:" + error.getStateCode());
        handler.sendEmptyMessage(MSG_TAG_INFO_CLOSE_LOADING);
      } else if (REQUEST_CODE_SUBSCRIBE.equals(requestCode) || REQUEST_CODE_SUBSCRIBE_CANCEL.equals(requestCode)) {
        AppLog.verbose("ct", "ct-->subscribe onError code:" + error.getStateCode());
        updateHandler.sendEmptyMessage(1);
      }

    }
  };

  /**
   * show a tip when the current tab has no feed
   */
  final void showNoFeedTip() {
    boolean noFeed = false;
    if (mMode == TOGGLE_MODE_GRID) {
      noFeed = mDatas == null || mDatas.size() == 0;
    } else if (mMode == TOGGLE_MODE_LIST) {
      noFeed = mFeedAdapter == null || mFeedAdapter.getCount() == 0;
    }
    if (noFeed) {
      mLoadingView.showEmptyTip(R.string.label_no_feed_tip);
      mListView.setMode(Mode.PULL_FROM_START);
    }
  }

  /**
   * build and display ActiveUsers
   * 
   * @param activeUsers ActiveUsers to display
   */
  private void buildActiveUsers(final ArrayList<ActiveUser> activeUsers) {
    if (activeUsers == null || activeUsers.size() <= 0) { return; }
    AppLog.verbose("ct", "ct-->setActiveUsersList  activeUsers.size = " + activeUsers.size());

    // set the users to display, according to the width of screen
    int activeUsersCount = 0;
    // The usable width is the screen width minus two side margins; each avatar takes its size plus
    // a gap, e.g. 900 px usable and 117 px per slot fits 7, capped by the number of users; a
    // non-positive width falls back to at most 8.
    final int widthPixels = getResources().getDisplayMetrics().widthPixels - (getResources().getDimensionPixelSize(R.dimen.dimen_36) * 2);
    if (widthPixels > 0) {
      int circleWidth = getResources().getDimensionPixelSize(R.dimen.dimen_87) + getResources().getDimensionPixelSize(R.dimen.dimen_30);

      int count = widthPixels / circleWidth;
      activeUsersCount = Math.min(activeUsers.size(), count);
    } else {
      activeUsersCount = Math.min(activeUsers.size(), 8);
    }

    // indicate active users
    mActiveUsersLayout.removeAllViews();
    for (int i = 0; i < activeUsersCount; i++) {
      CircleView circleView = new CircleView(XApplication.getContext());
      circleView.setScaleType(ScaleType.CENTER_INSIDE);
      int imgSize = XApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_87);
      LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(imgSize, imgSize);
      // Every avatar except the last gets the gap as its right margin, so the row ends flush.
      if (i < activeUsersCount - 1) {
        llp.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_30);
      }
      circleView.setLayoutParams(llp);
      final ActiveUser activeUser = activeUsers.get(i);
      circleView.setIdentity(activeUser.getIdentity());
      ImageLoaderProvider.getImageLoader().displayImage(activeUser.getAvatarUrl(), circleView, AppUtils.getAvatarOptions());

      circleView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // 跳到个人页
          String userId = activeUser.getUserId();
          // Avatars without a user id do nothing, and anonymous users are prompted to log in
          // instead of opening the profile.
          if (userId != null && !checkLoginRequired()) {
            Intent mIntent = new Intent(getApplicationContext(), ProfileInfoFragmentActivity.class);
            mIntent.putExtra("profile_identity_type", 0);
            mIntent.putExtra("profile_identity_value", userId);
            NeoLabelDetailCommonActivity.this.startActivity(mIntent);
          }
        }
      });
      mActiveUsersLayout.addView(circleView);
    }
  }

  /**
   * parse the feed id after the last '/' of the rule url, -1 if there is none
   */
  private static int parseFeedId(String rule) {
    int id = -1;
    AppLog.info("zpy", "rule-->" + rule);

    try {
      if (!TextUtils.isEmpty(rule)) {
        int index = rule.lastIndexOf("/");
        AppLog.info("zpy", "rule index-->" + index);
        if (index >= 0 && index + 1 < rule.length()) {
          String strId = rule.substring(index + 1);
          AppLog.info("zpy", "rule id-->" + strId);
          if (!TextUtils.isEmpty(strId)) {
            id = Integer.parseInt(strId);
            AppLog.info("zpy", "rule feedId-->" + id);
          }
        }
      }
    } catch (Exception e) {
      AppLog.info("zpy", "rule exception-->" + e.getMessage());
      e.printStackTrace();
    }
    return id;
  }

  @Override
  protected void onDestroy() {
    if (mPhotoChangeReceiver != null) {
      unregisterReceiver(mPhotoChangeReceiver);
    }
    if (mContentObserver != null) {
      XApplication.getContext().getContentResolver().unregisterContentObserver(mContentObserver);
    }
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_activity_rule:
        // The rule link opens a feed detail page when it ends in a positive feed id, and otherwise
        // opens the raw link in a web view.
        if (mTagInfoResponse == null) return;
        String rule = mTagInfoResponse.label.getRuleUrl();
        if (!TextUtils.isEmpty(rule)) {
          int rulefeedId = parseFeedId(rule);
          Intent rule_intent = new Intent();
          if (rulefeedId > 0) {
            rule_intent.putExtra("feed_id", "" + rulefeedId);
            rule_intent.setClass(NeoLabelDetailCommonActivity.this, FeedDetailActivity.class);
          } else {
            rule_intent.putExtra("url", rule);
            rule_intent.setClass(NeoLabelDetailCommonActivity.this, WebviewActivity.class);
          }

          startActivity(rule_intent);
        }
        break;
      case R.id.iv_prize_photo:
        if (mTagInfoResponse == null) return;
        // With award photos the awards page opens; without them the no-selection tip appears if
        // hidden and is faded out after 3000 ms.
        if (mTagInfoResponse.label.hasAwardPhotos()) {
          Intent intent = new Intent();
          intent.putExtra("action_id", mTagId);
          intent.putExtra("action_name", mLab.getName());
          intent.putExtra("type", "activity");
          intent.setClass(NeoLabelDetailCommonActivity.this, NeoAwardsPhotosActivity.class);
          startActivity(intent);
        } else {
          if (mNoSelectionTip.getVisibility() == View.GONE) {
            mNoSelectionTip.clearAnimation();
            mNoSelectionTip.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(MSG_NO_SELECTION_TIP_ANIMATION, 3000);
          }
        }
        break;
      case R.id.tv_subscribe_or_cancel:
        boolean canSubscribe = mLab.canSubscribe();
        boolean subscribed = mLab.isSubscribed();
        AppLog.verbose("ct", "ct-->click tv_subscribe_or_cancel canSubscribe()=" + canSubscribe);
        // Shows the spinner, then sends 1 to subscribe when not subscribed or 0 to cancel; the
        // reply in mTagCallback redraws the button either way.
        if (canSubscribe) {
          updateSubscribeView(canSubscribe, subscribed, true);
          String requestCode = REQUEST_CODE_SUBSCRIBE_CANCEL;
          boolean subscribe = false;
          if (!subscribed) {// 订阅
            requestCode = REQUEST_CODE_SUBSCRIBE;
            subscribe = true;
          }
          ContestService.INSTANCE.subscribe(mTagId, subscribe ? 1 : 0, requestCode, mTagCallback);
        }
        break;
      case R.id.join_activity_bottom: {
        // Anonymous users get a login prompt; others open the photo picker for this label.
        boolean requireLogin = checkLoginRequired();
        if (!requireLogin) {
          Intent imgGridIntent = new Intent();
          imgGridIntent.setClass(getApplicationContext(), ImageGridActivity.class);
          imgGridIntent.putExtra("label_id", "" + mLab.getId());
          imgGridIntent.putExtra("label_name", mLab.getName());
          startActivity(imgGridIntent);
        }
      }
        break;
      // Opens the friends page with the label id and type 1.
      case R.id.rl_active_root:
        Intent intent = new Intent(getApplicationContext(), AddFriendsActivity.class);
        intent.putExtra("label_id", mTagId);
        intent.putExtra("ADD_FRIENDS_TYPE", 1);
        startActivity(intent);
        break;
      default:
        break;
    }
  }

  /**
   * The guide root is looked up once; the guide view is added at full size in both directions,
   * replacing any earlier guide, and a tap on it closes it.
   */
  private void showGuide(View view) {
    if (mGuideRoot == null) {
      mGuideRoot = (RelativeLayout) findViewById(R.id.rl_guide_root);
    }
    mIsGuideShowing = true;
    mGuideRoot.removeAllViews();
    mGuideRoot.addView(view, -1, -1);

    view.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        hideGuide();
        mIsGuideShowing = false;
      }
    });
  }

  /**
   * Hides the guide root and writes false to this page type's guide key so the guide is not shown
   * again.
   */
  private void hideGuide() {
    if (mGuideRoot != null) {
      mGuideRoot.setVisibility(View.GONE);
      String key = "";
      if (mType == 0) {// 赛事引导
        key = "GUIDE_FIRST_CONTEST_DETAIL";
      } else if (mType == 1) {// 标签引导
        key = "GUIDE_FIRST_LABEL_DETAIL";
      }
      if (!TextUtils.isEmpty(key)) {
        PreferenceHelper.putBoolean(XApplication.getContext(), key, false);
      }
    }
  }

  /**
   * Prompts anonymous users to log in and returns true for them, so callers go on only when it
   * returns false.
   */
  final boolean checkLoginRequired() {
    boolean isAnonymousUser = LoginHelper.isAnonymousUser(XApplication.getContext());
    if (isAnonymousUser) {
      AppUtils.promptLogin(NeoLabelDetailCommonActivity.this);
    }
    return isAnonymousUser;
  }
  
  /**
   * Created in onCreate on the main thread, so query results arrive there; only token 129, issued
   * by the content observer, is handled.
   */
  private final class QueryHandler extends AsyncQueryHandler {

    public QueryHandler(ContentResolver cr) {
      super(cr);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      switch (token) {
        case 129:
          AppLog.debug("ct-->QueryHandler  cursor.getCount():  " + cursor.getCount());
          mListView.onRefreshComplete();
          mLoadingView.hide();
          // The fresh cursor goes to the feed adapter, and the pull spinner and loading view are
          // ended.
          mFeedAdapter.setCursor(cursor);
          break;
        default:
          AppLog.debug("ct-->QueryHandler no match !!");
          break;
      }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
      // Insert, update and delete results are only logged; this page starts none of those
      // operations.
      super.onInsertComplete(token, cookie, uri);
      AppLog.info(TAG, "onInsertComplete");
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
      super.onUpdateComplete(token, cookie, result);
      AppLog.info(TAG, "onUpdateComplete");
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
      super.onDeleteComplete(token, cookie, result);
      AppLog.info(TAG, "onDeleteComplete");
    }
  }
}
