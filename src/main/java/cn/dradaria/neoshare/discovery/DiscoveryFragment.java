/*
 * Builds the discovery tab: a banner carousel, a hot label grid, two camera skill tiles, a nearby
 * feed preview and a grid of recommended users. Each load fires several ServiceManager requests
 * that share one RequestCallback. The callback parses each answer and posts a numbered message to
 * a Handler, which updates the lists and adapters. When a request fails, several sections fall
 * back to objects cached in SharedPreferences through PrefsUtil. Locating depends on runtime
 * permission, and a valid location triggers the nearby photo request through the same handler. The
 * inflated root is kept across view recreation, and a Timer running between onStart and onStop
 * posts the ticks that advance the carousel.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.discovery.model.ContestInfo;
import cn.dradaria.neoshare.discovery.model.DiscoverBanner;
import cn.dradaria.neoshare.discovery.model.DiscoverSection;
import cn.dradaria.neoshare.discovery.model.GeoLocation;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.friend.AddFriendsActivity;
import cn.dradaria.neoshare.friend.FriendItem;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.message.MessageSettings;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.ServiceManager;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.service.db.UserDatabase;
import cn.dradaria.neoshare.service.parser.ResponseParser;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.response.BannerResponse;
import cn.dradaria.neoshare.service.response.CameraSkillResponse;
import cn.dradaria.neoshare.service.response.NeoLabelResponse;
import cn.dradaria.neoshare.service.response.RecommendUsersResponse;
import cn.dradaria.neoshare.stats.StatsReporter;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHelper;
import cn.dradaria.neoshare.utils.PrefsUtil;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.FeedPreView;
import cn.dradaria.neoshare.view.NoScrollGridView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.VerticalScrollView;
import cn.dradaria.neoshare.view.inidcator.CircleIndicator;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshVerticalScrollView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is Discovery Fragment
 *
 */
public class DiscoveryFragment extends DiscoveryBaseFragment {

    private static final String TAG = "DiscoveryFragment";

    /**
     * Host activity, captured in onCreate before onCreateView builds the adapters. Click handlers,
     * string lookups and the RecommendAdapter constructor all read it.
     */
    Activity activity;

    /**
     * Built from the activity in onCreate. The adapters inflate their item views with this
     * inflater, not the one passed to onCreateView.
     */
    private LayoutInflater inflater;

    /**
     * Screen metrics read once in onCreate. The banner page width and the hot label cell size are
     * both derived from widthPixels.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Recommended users shown by RecommendAdapter. updateRecommend refills it. Entries are also
     * patched in place when a user row changes in the user database, or when a profile screen
     * returns a follow result.
     */
    private List<FriendItem> friends = new ArrayList<FriendItem>();

    /**
     * Activity-type items from the latest label sections. They are persisted under the "activity"
     * key, or reloaded from that key when a response carries none.
     */
    private List<ContestInfo> activityTags = new ArrayList<ContestInfo>();

    /**
     * Backing list of HotLabelAdapter. It may be the very list object of a parsed section,
     * filtered in place, or a list read back from the "hot_tag" cache.
     */
    private List<ContestInfo> hotTags = new ArrayList<ContestInfo>();

    /**
     * Camera skill items from the network or from CameraSkillCache. Only the first two are drawn
     * into the skill tiles.
     */
    private List<DiscoverItem> skillItems = new ArrayList<DiscoverItem>();

    private PullToRefreshVerticalScrollView pullToRefresh;

    private ViewPager bannerPager;

    private CircleIndicator bannerIndicator;

    private View bannerView;

    private LinearLayout recommendParent;

    private NoScrollGridView recommendGrid;

    private RecommendAdapter recommendAdapter;

    private NoScrollGridView hotLabelsGrid;

    private HotLabelAdapter hotLabelAdapter;

    // 相机专家模块
    private LinearLayout skillParent;

    /**
     * The two fixed skill tiles. The handler fills them from skillItems positions 0 and 1.
     */
    private ImageView skillCover1, skillCover2;

    private TextView skillName1, skillName2;

    private FeedPreView nearbyPreView;

    /**
     * Last location that passed the validity check in locationListener. Handler message 19 reads
     * it to request nearby photos.
     */
    private GeoLocation lastLocation;
    
    /**
     * Inflated layout kept for the fragment's whole life, so later onCreateView calls reuse it
     * instead of inflating and wiring the views again.
     */
    private View rootView;
    
    /**
     * Feeds currently shown in the nearby preview. Whether it is empty decides if location,
     * permission or network errors replace the preview area with errorTitle.
     */
    private ArrayList<Feed> nearbyFeeds = new ArrayList<Feed>();

    // 轮播图数据
    private List<DiscoverBanner> banners = new ArrayList<DiscoverBanner>();

    /**
     * Sections from the last successful label response, replaced as a whole by handler message 12.
     */
    private ArrayList<DiscoverSection> sections = new ArrayList<DiscoverSection>();

    private BannerPagerAdapter bannerAdapter;

    /**
     * Task and timer are recreated in every onStart, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private TimerTask refreshTask;

    private Timer refreshTimer;

    /**
     * Single text view shared by the location error, permission error, network error and
     * empty-nearby messages.
     */
    private TextView errorTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        inflater = LayoutInflater.from(activity);
        displayMetrics = activity.getResources().getDisplayMetrics();
        // pageIndex belongs to DiscoveryBaseFragment; this fragment sets it to 0.
        this.pageIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.error("zpy", "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // A retained root may still be attached to the container of a previous view. It must be
        // detached first, because Android throws when a view that has a parent is added to
        // another.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            // First creation only: inflate the layout and wire every section. Later calls skip
            // this block and keep the existing bindings.
            View root = inflater.inflate(R.layout.discovery_fragment, container, false);
            pullToRefresh = (PullToRefreshVerticalScrollView)root
        			.findViewById(R.id.pull_to_refresh_scrollview2);
    		pullToRefresh.setOnRefreshListener(refreshListener);
    		pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    		
            bannerView = root.findViewById(R.id.banner_view);
            bannerPager = (ViewPager) root.findViewById(R.id.robot_topic_viewpager);
            bannerIndicator = (CircleIndicator) root.findViewById(R.id.banner_indicator);
            // 先加上缓存
            banners = loadCachedBanners();
            bannerAdapter = new BannerPagerAdapter();
            bannerPager.setAdapter(bannerAdapter);
            bannerPager.setPageTransformer(false, new BannerTransformer());
            bannerIndicator.setViewPager(bannerPager);
            // Page changes animate through a scroller built on a cubic bezier interpolator with
            // control points (0.3, 0.1) and (0.3, 1).
            new ViewPagerScroller(getActivity(), PathInterpolatorCompat.create(0.3F, 0.1F, 0.3F, 1F)).attach(bannerPager);
            // The banner height keeps a 1080:600 ratio to the width left after two margin_21
            // paddings. For example, a 1080 px screen with 60 px padding gives width 960 and
            // height 960 * 600 / 1080 = 533 after integer division.
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.margin_21);
            int width = activity.getResources().getDisplayMetrics().widthPixels - 2 * padding;
            ViewGroup.LayoutParams param = bannerPager.getLayoutParams();
            param.height = width * 600 / 1080;
            bannerPager.setLayoutParams(param);
            skillParent = (LinearLayout) root.findViewById(R.id.skill_parent);
            RelativeLayout titleLayout = (RelativeLayout) root.findViewById(R.id.camera_skill_title);
            // The skill title row opens the full camera skill list with a "type" extra of
            // "hotphoto" and records a tracker event.
            titleLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    UmengEventTracker.DiscoveryHotEvents.schoolOfPhotographyClick();
                    intent.putExtra("type", "hotphoto");
                    intent.setClass(getActivity(), CameraSkillActivity.class);
                    startActivity(intent);
                }
            });

            skillName1 = (TextView) root.findViewById(R.id.skill_name_1);
            skillName2 = (TextView) root.findViewById(R.id.skill_name_2);
            skillCover1 = (ImageView) root.findViewById(R.id.skill_cover_view1);
            skillCover2 = (ImageView) root.findViewById(R.id.skill_cover_view2);

            nearbyPreView = (FeedPreView) root.findViewById(R.id.nearby_pre_view);
            // The preview's own nearby callback and the lbs row both open NearbyActivity. They
            // differ only in which statistics event they log.
            nearbyPreView.setOnNearbyClickListener(new FeedPreView.OnNearbyClickListener() {

                @Override
                public void onNearbyClick() {
                    Intent intent = new Intent(activity, NearbyActivity.class);
                    activity.startActivity(intent);
                    StatsReporter.onNearbyPreviewClick();
                }
            });

            RelativeLayout lbsBtn = (RelativeLayout) root.findViewById(R.id.lbs_layout);
            lbsBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, NearbyActivity.class);
                    activity.startActivity(intent);
                    UmengEventTracker.DiscoveryHotEvents.nearTheBeautifulClick();
                }
            });

            errorTitle = (TextView) root.findViewById(R.id.error_title);

            // The grid's cells are sized by HotLabelAdapter. The title row opens the label list
            // with "neo_label_type" set to "hot_tag", the same type string the label sections use.
            hotLabelsGrid = (NoScrollGridView) root.findViewById(R.id.hot_labels_gridview);
            RelativeLayout hotLabels = (RelativeLayout) root.findViewById(R.id.hot_label_btn);
            hotLabelAdapter = new HotLabelAdapter();
            hotLabelsGrid.setAdapter(hotLabelAdapter);
            hotLabels.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), NeoLabelListActivity.class);
                    intent.putExtra("neo_label_type", "hot_tag");
                    startActivity(intent);
                    StatsReporter.onHotLabelTitleClick();
                }
            });

            // Recommend section. The title row opens AddFriendsActivity with ADD_FRIENDS_TYPE set
            // to 1.
            recommendParent = (LinearLayout) root.findViewById(R.id.recommend_parent);
            recommendGrid = (NoScrollGridView) root.findViewById(R.id.recommend_listview);
            recommendAdapter = new RecommendAdapter();
            recommendGrid.setAdapter(recommendAdapter);
            RelativeLayout recommendBtn = (RelativeLayout) root.findViewById(R.id.remcommend_btn);
            recommendBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent1 = new Intent(activity, AddFriendsActivity.class);
                    intent1.putExtra("ADD_FRIENDS_TYPE", 1);
                    activity.startActivity(intent1);
                    StatsReporter.onRecommendTitleClick();
                }
            });
            // Stored only after all wiring has run. A non-null rootView is what marks the view as
            // built for later calls.
            rootView = root;
        }
        // Runs on every view creation, including when the retained root is reused, so coming back
        // to the tab refetches every section.
        loadData();

        // Registered with notifyForDescendants set to true, so a change on any URI under the user
        // table reaches onChange. onDestroyView unregisters it, keeping registrations paired with
        // view lifetimes.
        if (contentObserver != null) {
            Uri mDevNoticeUri = UserDatabase.UserColumns.CONTENT_URI;
            getActivity().getContentResolver().registerContentObserver(mDevNoticeUri, true, contentObserver);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The location listener is removed only while fine location is granted. That matches both
        // paths that register it: loadData and a granted request code 105.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.getInstance().unregisterListener(locationListener);
        }
        // Drops pending messages, including carousel ticks and parsed responses, so none of them
        // touch the views after the view is torn down.
        handler.removeCallbacksAndMessages(null);
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroyView();
    }

    /**
     * Reads the userId query parameter of the changed URI. For each recommended user with that id,
     * it reloads the user through UserDao and copies the follow status, then notifies the adapter
     * once per match. It runs on a handler created in this field initializer, on the thread that
     * constructs the fragment.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String id = uri.getQueryParameter("userId");
            DebugLog.debug(TAG, "CO-->onChange  id = " + id);
            if (null != friends && friends.size() >0 ) {
                for(int i =0;i < friends.size(); i++) {
                    if (friends.get(i).getUserId().equals(id)) {
                        DebugLog.debug(TAG, "CO-->userId id equal,go on");
                        User user = UserDao.queryUserById(XApplication.getContext(), id);
                        friends.get(i).setFollowStatus(user.getFollowStatus());
                        recommendAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    
	/**
	 * Pull-to-refresh handler. It sends a MODIFY_PROFILE_HEAD broadcast when the fragment is
	 * attached, then reloads every section. The spinner stops when handler message 0 arrives, and
	 * every request callback posts that message.
	 */
	private PullToRefreshBase.OnRefreshListener<VerticalScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<VerticalScrollView>() {
		@Override
		public void onRefresh() {
			if (getActivity() != null) {
				getActivity().sendBroadcast(new Intent("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD"));
			}
			refreshData();
		}
	};

    @Override
    public void onStart() {
        super.onStart();
        // Daemon timer, so a tick that is still pending does not keep the process alive.
        refreshTimer = new Timer(true);
        refreshTask = new TimerTask() {

            @Override
            public void run() {
                handler.sendEmptyMessage(14);
            }
        };
        // The first tick comes 3200 ms after onStart, then one every 3600 ms. Ticks run on the
        // timer thread, so they only post message 14 and leave the ViewPager change to the
        // handler.
        refreshTimer.schedule(refreshTask, 3200, 3600);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling stops further ticks. A tick already posted may still sit in the handler queue
        // until onDestroyView clears it.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTask = null;
    }

    private LocationHelper.LocationListener locationListener = new LocationHelper.LocationListener() {
        @Override
        public void onLocated(GeoLocation location) {

            // && binds tighter than ||, so a location counts as failed when it is null, when both
            // coordinates are exactly "0.0", or when the address is empty. A latitude of "0.0"
            // with a non-zero longitude and an address still counts as valid. A failure posts
            // message 20 with the network error text.
            if (location == null || "0.0".equals(location.getLatitude()) && "0.0".equals(location.getLongitude())
                    || TextUtils.isEmpty(location.getAddress())) {
                Message msg = new Message();
                msg.obj = activity.getString(R.string.locate_error_for_network);
                msg.what = 20;
                handler.sendMessage(msg);
            } else {
                // Message 19 makes the handler read lastLocation and request nearby photos.
                handler.sendEmptyMessage(19);
                lastLocation = location;
            }
        }
    };

    /**
     * Fires every section request. Each one uses requestCallback and is told apart only by its
     * request code string, which must match the checks in onError and onSuccess. Recommended users
     * are requested eight at a time with the login token.
     */
    private void loadData() {
        Context ctx = XApplication.getContext();
        // 拉取首页可见的话题和活动数据
        ServiceManager.INSTANCE.requestNeoLabels("request_neolabels", requestCallback);
        // get Recommend Users
        ServiceManager.INSTANCE.requestRecommendUsers(LoginUtils.getToken(ctx), 8, "request_recommend_users", requestCallback);

        // With fine location granted, locating starts at once. Otherwise, location is asked for
        // through the parent fragment with request code 105, but only when phone state and storage
        // are both already granted. In every other case, message 20 shows the no-permission text.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocating();
        } else {
            boolean phonePermissionGranted = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            boolean storagePermissionGranted = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean isNeedRequest = phonePermissionGranted && storagePermissionGranted;
            if (isNeedRequest) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment != null) {
                    parentFragment.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                            105);
                }
            } else {
                Message msg = new Message();
                msg.obj = String.format(getString(R.string.have_no_permission), getString(R.string.location));
                msg.what = 20;
                handler.sendMessage(msg);
            }
        }

        ServiceManager.INSTANCE.requestCameraSkills("request_camera_skill", requestCallback);

        ServiceManager.INSTANCE.requestBanners("request_banners", requestCallback);
    }

    /**
     * Repeats loadData. There is no lighter refresh path, so a pull-to-refresh refetches every
     * section and locates again.
     */
    protected final void refreshData() {
        loadData();
    }

    /**
     * Registering the listener is all that starts locating here. Results arrive in
     * locationListener.onLocated.
     */
    private void startLocating() {
        DebugLog.debug(TAG, "initAddress");
        LocationHelper.getInstance().registerListener(locationListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.debug("--ct--", " ct--> discover page on activity result");
        // Code 15 is the one RecommendAdapter uses when it opens a profile. The returned
        // isFollowed flag becomes follow status "1" or "0" on every recommended user with that id.
        // An empty or missing id leaves the list untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 15) {
            String targetUserId = data.getStringExtra("userId");
            boolean isFollowed = data.getBooleanExtra("isFollowed", false);
            if (!TextUtils.isEmpty(targetUserId)) {
                int size = friends.size();
                for (int i = 0; i < size; i++) {
                    FriendItem item = friends.get(i);
                    if (item.getUserId().equals(targetUserId)) {
                        item.setFollowStatus(isFollowed ? "1" : "0");
                        friends.set(i, item);
                    }
                }
                if (recommendAdapter != null) {
                    recommendAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * The base class's onRefresh runs first. This fragment then scrolls its content to the top and
     * puts the pull view into its refreshing state.
     */
    @Override
    protected final void onRefresh(boolean complete) {
        super.onRefresh(complete);
        VerticalScrollView scrollView = pullToRefresh.getRefreshableView();
    	scrollView.scrollTo(0, 0);
    	pullToRefresh.setRefreshing();
    }

    // 请求完成后的回调接口
    RequestCallback requestCallback = new RequestCallback() {

        @Override
        public void onError(RequestException e, String requestCode) {
            DebugLog.error("llxie", "code:" + e.getCode() + ",msg:" + e.getMessage() + ",requestcode" + requestCode);
            // Obtained before message 0 is sent, but used only for get_nearby_photo, where a null
            // object under 7 tells the handler the fetch failed. A failed recommended user request
            // posts nothing beyond 0.
            Message msg = handler.obtainMessage();
            handler.sendEmptyMessage(0);
            if (requestCode.equals("get_nearby_photo")) {
                msg.obj = null;
                msg.what = 7;
                handler.sendMessage(msg);
            } else if (requestCode.equals("request_neolabels")) {
                handler.sendEmptyMessage(13);
            } else if (requestCode.equals("request_banners")) {
                handler.sendEmptyMessage(18);
            } else if (requestCode.equals("request_camera_skill")) {
                handler.sendEmptyMessage(16);
            }
        }

        @Override
        public void onSuccess(String data, String requestCode) {
            DebugLog.info("llxie", "request Code:" + requestCode + ",data:" + data);
            handler.sendEmptyMessage(0);
            Message message = handler.obtainMessage();
            if (requestCode.equals("get_nearby_photo")) {
                // The parsed feed list travels as the message object under 7, where a non-null
                // object means success.
                message.obj = (ArrayList<Feed>) ResponseParser.parseNearbyPhotos(data).getFeeds();
                message.what = 7;
                handler.sendMessage(message);
            } else if (requestCode.equals("request_recommend_users")) {
                DebugLog.info("jhf", "-------------->onComplete data:" + data);
                RecommendUsersResponse recommendUsersResponse = new RecommendUsersResponse();
                recommendUsersResponse.parseData(data);

                // Status 1 carries the user list under 9. Error code 10004 posts 10, which
                // refreshes the token. Any other result leaves what at 0, so the message only
                // stops the spinner.
                if (recommendUsersResponse.getStatus() == 1) {
                    message.what = 9;
                    message.obj = recommendUsersResponse.getUsers();
                } else if ("10004".equals(recommendUsersResponse.getErrorCode())) {
                    message.what = 10;
                }
                handler.sendMessage(message);
            } else if (requestCode.equals("request_neolabels")) {
                DebugLog.debug("NeoLabelList", "data:" + data);
                NeoLabelResponse response = new NeoLabelResponse();
                response.parse(data);
                // Status 1 uses 12 with the parsed sections, and error code 10004 goes to 10. Any
                // other status goes to 13, which reloads both label lists from the cache.
                if (response.getStatus() == 1) {
                    message = handler.obtainMessage(12);
                    message.obj = response.getSections();
                } else if ("10004".equals(response.getErrorCode())) {
                    message.what = 10;
                } else {
                    message.what = 13;
                }
                message.sendToTarget();
            } else if (requestCode.equals("request_camera_skill")) {
                CameraSkillResponse response = new CameraSkillResponse();
                response.parse(data);
                // The skill list is written to CameraSkillCache without the emptiness check used
                // for banners, then posted under 15. Message 16 later reads back this same key.
                List<DiscoverItem> list = response.getSkills();
                PrefsUtil.saveObject(XApplication.getContext().getSharedPreferences("cn.dradaria.neoshare", Context.MODE_PRIVATE),
                        "CameraSkillCache", list); // 缓存数据
                message = handler.obtainMessage(15, list);
                message.sendToTarget();
            } else if (requestCode.equals("request_banners")) {
                BannerResponse response = new BannerResponse();
                response.parse(data);
                // Status 1 posts 17 with the banner list. Error code 10004 posts 10. Any other
                // status leaves what at 0 and only stops the spinner, keeping the cached carousel
                // on screen.
                if (response.getStatus() == 1) {
                    message = handler.obtainMessage(17);
                    List<DiscoverBanner> list = response.getBanners();
                    // Only a non-empty banner list overwrites bannerCache, so an empty answer
                    // keeps the last good carousel for later failures.
                    if (null != list && list.size() != 0) {
                        PrefsUtil.saveObject(XApplication.getContext().getSharedPreferences("cn.dradaria.neoshare",
                                Context.MODE_PRIVATE), "bannerCache", list); // 缓存数据
                    }
                    message.obj = response.getBanners();
                } else if ("10004".equals(response.getErrorCode())) {
                    message.what = 10;
                }
                message.sendToTarget();
            }
        }

        @Override
        public void onStart(String requestCode) {
        }
    };    

    // 处理返回数据
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

            // A non-null object is a feed list. A null object marks a failed request, which shows
            // the network error text only when no nearby feeds are on screen yet.
            case 7:
                if (msg.obj != null) {
                    updateNearbyFeeds((ArrayList<Feed>) msg.obj);
                } else if (nearbyFeeds.size() == 0) {
                    errorTitle.setVisibility(View.VISIBLE);
                    errorTitle.setText(activity.getString(R.string.locate_error_for_network));
                }
                break;
            // Refreshes the token under its own request code. The request that failed is not
            // retried here.
            case 10:
                AppUtils.refreshToken(XApplication.getContext(), "request_refresh_recommend_users");
                break;
            // A null object passes through as null, which updateRecommend treats as "keep the
            // current list". Objects of other types are ignored.
            case 9:
                if (msg.obj instanceof ArrayList) {
                    updateRecommend((ArrayList<FriendItem>) msg.obj);
                } else if (msg.obj == null) {
                    updateRecommend(null);
                }
                break;
            // Walks every section and routes it by type, "activity" or "hot_tag". Other types are
            // skipped.
            case 12:
                sections = (ArrayList<DiscoverSection>) msg.obj;
                if (sections != null) {
                    for (int i = 0; i < sections.size(); i++) {
                        if ("activity".equals(sections.get(i).type)) {
                            // The activity list is cleared and refilled, then persisted when it is
                            // non-empty. An empty section falls back to the cached list, or to a
                            // new empty list when nothing was saved.
                            if (activityTags != null) {
                                activityTags.clear();
                            } else {
                                activityTags = new ArrayList<ContestInfo>();
                            }
                            activityTags.addAll(sections.get(i).items);
                            // 缓存数据

                            if (null != activityTags && activityTags.size() != 0) {
                                PrefsUtil.saveObject(XApplication.getContext().getSharedPreferences("cn.dradaria.neoshare",
                                        Context.MODE_PRIVATE), "activity", activityTags);
                            } else {
                                List<ContestInfo> list = (List<ContestInfo>) PrefsUtil.readObject(XApplication.getContext()
                                        .getSharedPreferences("cn.dradaria.neoshare", Context.MODE_PRIVATE), "activity");
                                if (list == null) {
                                    activityTags = new ArrayList<ContestInfo>();
                                } else {
                                    activityTags = list;
                                }
                            }
                        }
                        if ("hot_tag".equals(sections.get(i).type)) {
                            // hotTags now points at the section's own list, so the removals below
                            // also change that section inside sections.
                            hotTags = sections.get(i).items;
                            if (hotTags != null) {
                                int size = hotTags.size();
                                // Removes tag types 6, 7, 3 and 4 in place. After each removal,
                                // size and j are both decremented so the element shifted into slot
                                // j is checked next. For example, types [3, 1, 6] lose index 0,
                                // the 1 now at index 0 is checked and kept, then the 6 is removed,
                                // leaving [1].
                                for (int j = 0; j < size; j++) {
                                    if (hotTags.get(j).getTagType() == 6
                                            || hotTags.get(j).getTagType() == 7
                                            || hotTags.get(j).getTagType() == 3
                                            || hotTags.get(j).getTagType() == 4) {
                                        hotTags.remove(j);
                                        size--;
                                        j--;
                                    }
                                }
                            }
                            // A non-empty filtered list is persisted under "hot_tag". An empty one
                            // falls back to the cache, so a response whose hot labels were all
                            // filtered out still shows earlier labels.
                            if (null != hotTags && hotTags.size() != 0) {
                                PrefsUtil.saveObject(XApplication.getContext().getSharedPreferences("cn.dradaria.neoshare",
                                        Context.MODE_PRIVATE), "hot_tag", hotTags);
                            } else {
                                List<ContestInfo> list = (List<ContestInfo>) PrefsUtil.readObject(XApplication.getContext()
                                        .getSharedPreferences("cn.dradaria.neoshare", Context.MODE_PRIVATE), "hot_tag");
                                if (list == null) {
                                    hotTags = new ArrayList<ContestInfo>();
                                } else {
                                    hotTags = list;
                                }
                            }
                        }
                    }
                    // The adapter is notified and the refresh ended only when sections was
                    // non-null. The activity list has no adapter in this class.
                    hotLabelAdapter.notifyDataSetChanged();
                    pullToRefresh.onRefreshComplete();
                }
                break;
            // The label request failed or returned a bad status. Both lists are taken from the
            // cache, and each becomes a new empty list when nothing was saved.
            case 13:
                List<ContestInfo> list = (List<ContestInfo>) PrefsUtil.readObject(XApplication.getContext().getSharedPreferences(
                        "cn.dradaria.neoshare", Context.MODE_PRIVATE), "activity");
                if (list == null) {
                    activityTags = new ArrayList<ContestInfo>();
                } else {
                    activityTags = list;
                }
                list = (List<ContestInfo>) PrefsUtil.readObject(XApplication.getContext().getSharedPreferences("cn.dradaria.neoshare",
                        Context.MODE_PRIVATE), "hot_tag");
                if (list == null) {
                    hotTags = new ArrayList<ContestInfo>();
                } else {
                    hotTags = list;
                }
                hotLabelAdapter.notifyDataSetChanged();
                pullToRefresh.onRefreshComplete();
                break;
            // The banner request failed, so banners is cleared and refilled in place from
            // bannerCache. The adapter is notified so the pager rebuilds its pages from the cached
            // list.
            case 18:
                // 使用缓存数据
                banners.clear();
                List<DiscoverBanner> cachedBanners = loadCachedBanners();
                // 缓存里已经有数据了
                if (cachedBanners != null) {
                    banners.addAll(cachedBanners);
                    bannerAdapter.notifyDataSetChanged();
                }
                break;
            // An empty list hides the whole banner block and returns without notifying the
            // adapter. Otherwise POSITION_NONE makes the pager rebuild every page, and the
            // indicator is re-attached so its dot count follows the new size.
            case 17:
                banners.clear();
                banners.addAll((ArrayList<DiscoverBanner>) msg.obj);
                if (banners.size() == 0) {
                    bannerView.setVisibility(View.GONE);
                    DebugLog.info("llxie", "banner empty");
                    return;
                } else {
                    bannerView.setVisibility(View.VISIBLE);
                }
                bannerAdapter.notifyDataSetChanged();
                bannerIndicator.setViewPager(bannerPager);
                break;
            // The skill request failed. skillItems is refilled from CameraSkillCache, or left
            // empty when nothing was saved, and execution then falls through into case 15 to
            // render it.
            case 16:
                // 缓存
                List<DiscoverItem> skills = (List<DiscoverItem>) PrefsUtil.readObject(XApplication.getContext()
                        .getSharedPreferences("cn.dradaria.neoshare", Context.MODE_PRIVATE), "CameraSkillCache");
                if (skills == null) {
                    skills = new ArrayList<DiscoverItem>();
                }
                if (skills != null) {
                    skillItems.clear();
                    skillItems.addAll(skills);
                }
            case 15:
                // The msg.what check stops the fall-through from 16 from reading msg.obj, which
                // carries nothing for 16.
                if (msg.what == 15) {
                    skills = (List<DiscoverItem>) msg.obj;
                    if (skills != null) {
                        skillItems.clear();
                        skillItems.addAll(skills);
                    }
                }
                // Only items 0 and 1 are drawn: into the fixed cover and name views, and into
                // children 0 and 1 of skillParent, which are set visible. Further items are
                // ignored. With a single item, only the first tile is touched.
                if (skillItems != null && skillItems.size() > 0) {
                    for (int i = 0; i < skillItems.size(); i++) {
                        if (i < 2) {
                            final DiscoverItem item = skillItems.get(i);
                            if (i == 0) {
                                ImageLoaderHelper.getImageLoader().displayImage(item.getCoverUrl(), skillCover1,
                                        AppUtils.getDefaultImageOptions(), null);
                                skillName1.setText(item.getDescription());
                            }
                            if (i == 1) {
                                ImageLoaderHelper.getImageLoader().displayImage(item.getCoverUrl(), skillCover2,
                                        AppUtils.getDefaultImageOptions(), null);
                                skillName2.setText(item.getDescription());
                            }
                            LinearLayout itemLayout = (LinearLayout) skillParent.getChildAt(i);
                            itemLayout.setVisibility(View.VISIBLE);
                            itemLayout.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // An empty feed URL makes the tile do nothing. When
                                    // parseFeedId finds a positive id in the URL, the feed's
                                    // detail screen opens. Otherwise the skill detail screen
                                    // receives the cover, URL and description.
                                    String url = item.getFeedUrl();
                                    if (TextUtils.isEmpty(url)) {
                                        return;
                                    }

                                    int feedId = AppUtils.parseFeedId(url);
                                    Intent intent = new Intent();
                                    if (feedId > 0) {
                                        intent.putExtra("feed_id", feedId + "");
                                        intent.setClass(getActivity(), FeedDetailActivity.class);
                                    } else {
                                        intent = new Intent(getActivity(), CameraSkillDetailActivity.class);
                                        intent.putExtra("coverurl", item.getCoverUrl());
                                        intent.putExtra("feedurl", item.getFeedUrl());
                                        intent.putExtra("desc", item.getDescription());
                                    }
                                    getActivity().startActivity(intent);
                                    StatsReporter.onCameraSkillItemClick();
                                }
                            });
                        }
                    }
                }
                break;
            // Posted by every callback before its own message, so the pull-to-refresh state ends
            // once per finished request.
            case 0:
                pullToRefresh.onRefreshComplete();
                break;
            // Location succeeded. This requests nearby photos for lastLocation, passing the login
            // token and then longitude before latitude. The answer comes back through
            // requestCallback as get_nearby_photo.
            case 19:
                DebugLog.debug(TAG, "locateCallback,longtitude=" + lastLocation.getLongitude() + ";latitude="
                        + lastLocation.getLatitude());
                if (lastLocation != null) {
                    String userId = LoginUtils.getToken(XApplication.getContext());
                    ServiceManager.INSTANCE.requestNearbyPhotos(userId, lastLocation.getLongitude(),
                            lastLocation.getLatitude(), "get_nearby_photo", requestCallback);
                }
                break;
            // The error text is shown only while nearbyFeeds is empty, so a later failure does not
            // cover a preview that is already showing.
            case 20:
                DebugLog.debug(TAG, "locate error");
                if (nearbyFeeds.size() == 0) {
                    errorTitle.setVisibility(View.VISIBLE);
                    errorTitle.setText((String) msg.obj);
                }
                break;
            // Carousel tick. The next page wraps modulo the page count: with three banners on page
            // 2, (2 + 1) % 3 = 0. A wrap to page 0 jumps without animation, other moves animate,
            // and with no banners the page stays 0.
            case 14:
                int count = bannerAdapter.getCount();
                int page = 0;
                if (count != 0) {
                    page = (bannerPager.getCurrentItem() + 1) % count;
                }
                if (page == 0) {
                    bannerPager.setCurrentItem(page, false);
                } else {
                    bannerPager.setCurrentItem(page);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Reads bannerCache from the app preferences. It returns the cached list or a new empty one,
     * never null, so callers can add the result directly.
     */
    @SuppressWarnings("unchecked")
    private static List<DiscoverBanner> loadCachedBanners() {
        final SharedPreferences preferences = XApplication.getContext().getSharedPreferences("cn.dradaria.neoshare",
                Context.MODE_PRIVATE);
        List<DiscoverBanner> list = (List<DiscoverBanner>) PrefsUtil.readObject(preferences, "bannerCache");
        if (null != list) {
            return list;
        }

        // 返回默认数据
        return new ArrayList<DiscoverBanner>();
    }

    /**
     * Fallback drawables for banner images. Math.random() * 3 truncated to int gives 0, 1 or 2, so
     * each page picks a valid index at random.
     */
    private static int[] BANNER_DEFAULTS = new int[] { R.drawable.default_show, R.drawable.default_show1,
            R.drawable.default_show2 };

    /**
     * Pages are built from the fragment's banners list when they are instantiated. getItemPosition
     * always answers POSITION_NONE, so every notifyDataSetChanged discards and recreates all
     * pages, which keeps them in step with a refilled list.
     */
    final class BannerPagerAdapter extends PagerAdapter {

        private ImageLoader imageLoader = ImageLoaderHelper.getImageLoader();

        @Override
        public int getCount() {
            return banners == null ? 0 : banners.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity is the correct match.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            final DiscoverBanner banner = banners.get(position);
            View root = inflater.inflate(R.layout.robot_topic_item, null);
            ImageView imageView = (ImageView) root.findViewById(R.id.topic_imageview);
            final TextView activityLabel = (TextView) root.findViewById(R.id.camera_activity);

            // The page and its type label both open the same banner through DiscoverBanner.open
            // with the current activity.
            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    banner.open(getActivity());
                }
            });
            activityLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    banner.open(getActivity());
                }
            });
            // The image's minimum width is the screen width less 38 px.
            imageView.setMinimumWidth(displayMetrics.widthPixels - 38);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Uses default_pic plus one random BANNER_DEFAULTS entry. RGB_565 stores two bytes per
            // pixel against four for ARGB_8888, halving the memory of decoded banners.
            DisplayImageOptions options = new DisplayImageOptions.Builder().a(R.drawable.default_pic).a()
                    .c(BANNER_DEFAULTS[(int) (Math.random() * 3) + 0]).b().d().bitmapConfig(Bitmap.Config.RGB_565).c()
                    .build();
            imageLoader.displayImage(banner.getImageUrl(), imageView, options, null);
            final ImageView videoIcon = (ImageView) root.findViewById(R.id.video_icon);
            // Only media type 2 shows the video badge.
            videoIcon.setVisibility(2 == banner.getMediaType() ? View.VISIBLE : View.GONE);
            // The label text follows the banner type: 0 and 1 camera activity, 2 topic, 3 label, 4
            // and 6 special selection, 7 album. Any other type hides the label.
            if (banner.getType() == 0 || banner.getType() == 1) {
                activityLabel.setVisibility(View.VISIBLE);
                activityLabel.setText(R.string.camera_activity);
            } else if (banner.getType() == 2) {
                activityLabel.setVisibility(View.VISIBLE);
                activityLabel.setText(R.string.topic);
            } else if (banner.getType() == 3) {
                activityLabel.setVisibility(View.VISIBLE);
                activityLabel.setText(R.string.label);
            } else if (banner.getType() == 4 || banner.getType() == 6) {
                activityLabel.setVisibility(View.VISIBLE);
                activityLabel.setText(R.string.special_select);
            } else if (banner.getType() == 7) {
                activityLabel.setVisibility(View.VISIBLE);
                activityLabel.setText(R.string.album);
            } else {
                activityLabel.setVisibility(View.GONE);
            }
            ((ViewPager) container).addView(root);
            return root;
        }

        /**
         * Removes the view that instantiateItem added and returned for this page.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * Grid of up to twelve hot labels drawn from hotTags in three columns, with square covers
     * sized from the screen width. Tapping a cover or a name opens the label and records a
     * statistic.
     */
    public final class HotLabelAdapter extends BaseAdapter {

        private ImageLoader im = ImageLoaderHelper.getImageLoader();

        private int itemSize;
        
        private int columnCount = 3;

        private HotLabelAdapter() {
            Context ctx = XApplication.getContext();
            Resources r = ctx.getResources();
            int gridMargin = r.getDimensionPixelSize(R.dimen.margin_9);
            int leftMargin = r.getDimensionPixelSize(R.dimen.margin_18);
            int rightMargin = r.getDimensionPixelSize(R.dimen.margin_30);
            
            // Square cell side: the screen width minus two of each margin, divided by the column
            // count. For example, 1080 px with margins of 27, 54 and 90 px gives (1080 - 54 - 108
            // - 180) / 3 = 246 px.
            itemSize = (displayMetrics.widthPixels - 2 * gridMargin
            		- 2 * leftMargin - 2 * rightMargin) / columnCount;
        }

        /**
         * Capped at twelve cells: 20 labels show 12, 5 labels show 5, and a null list shows 0.
         */
        @Override
        public int getCount() {
        	int itemCount = 12;
        	if (hotTags == null) {
        		itemCount = 0;
        	} else if(hotTags.size() <= 12){
        		itemCount = hotTags.size();
        	}
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            return hotTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views keep their holder. Listeners and indicator visibility are set again on
         * every bind, because a recycled cell may have shown another label.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HotLabelViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.hot_label_item, null);
                holder = new HotLabelViewHolder();
                holder.coverView = (ImageView) convertView.findViewById(R.id.label_cover_view);
                holder.coverView.setLayoutParams(new FrameLayout.LayoutParams(
                        itemSize, itemSize));
                holder.labelNameView = (TextView) convertView.findViewById(R.id.label_name);
                holder.newMessageDot = (ImageView) convertView.findViewById(R.id.label_new_message);
                holder.shadowLayout = (LinearLayout) convertView.findViewById(R.id.shadow);
                holder.gifIcon = (ImageView) convertView.findViewById(R.id.gif_icon);
                convertView.setTag(holder);

            } else {
                holder = (HotLabelViewHolder) convertView.getTag();
            }
            final ContestInfo label = hotTags.get(position);
            holder.coverView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    StatsReporter.onHotLabelItemClick();
                    label.open(activity);
                }
            });
            holder.labelNameView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    StatsReporter.onHotLabelItemClick();
                    label.open(activity);
                }
            });
            // A null cover URL skips loading, leaving whatever image the recycled view last
            // showed.
            if (label.getCoverUrl() != null) {
                im.displayImage(label.getCoverUrl(), holder.coverView,
                        AppUtils.getDefaultImageOptions(), null);
            }
            holder.labelNameView.setText(label.getName());
            // The dot is hidden first, then shown for type 3 when the new-camera-skill flag is
            // set, or for type 6 when the new-experts flag is set.
            holder.newMessageDot.setVisibility(View.GONE);

            if ("3".equals("" + label.getTagType())
                    && MessageSettings.INSTANCE.getBoolean("pre_key_has_new_camera_skill")) {
                holder.newMessageDot.setVisibility(View.VISIBLE);
            }

            if ("6".equals("" + label.getTagType())
                    && MessageSettings.INSTANCE.getBoolean("pre_key_has_new_experts_and_comments")) {
                holder.newMessageDot.setVisibility(View.VISIBLE);
            }

            // Type 1 labels show the GIF badge; every other type hides it.
            if ("1".equals("" + label.getTagType())) {
                holder.gifIcon.setVisibility(View.VISIBLE);
            } else {
                holder.gifIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        private final class HotLabelViewHolder {
            private ImageView coverView;

            private TextView labelNameView;

            private ImageView newMessageDot;

            private LinearLayout shadowLayout;
            
            private ImageView gifIcon;
        }

    }

    
    /**
     * Grid of recommended users backed by friends. Tapping a user's info area opens their profile
     * for result with code 15, which onActivityResult uses to bring follow status back.
     */
    final class RecommendAdapter extends BaseAdapter {

        private int selectedPosition = -1;

        private Drawable hasFollowedDrawable;
        private Drawable mutualFollowedDrawable;
        private Drawable unFollowedDrawable;
        
        /**
         * Loads the three follow-state drawables from the activity's resources. It needs activity,
         * which onCreate sets before onCreateView builds this adapter.
         */
        public RecommendAdapter() {
            hasFollowedDrawable = activity.getResources().getDrawable(R.drawable.has_followed);
            mutualFollowedDrawable = activity.getResources().getDrawable(R.drawable.mutual_followed);
            unFollowedDrawable = activity.getResources().getDrawable(R.drawable.un_followed);            
        }

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecommendViewHolder holder;
            if (convertView == null) {
                holder = new RecommendViewHolder();
                convertView = inflater.inflate(R.layout.discover_recommend_item, null);
                holder.userInfoArea = (LinearLayout) convertView.findViewById(R.id.usr_info_area);
                holder.avatarView = (CircleView) convertView.findViewById(R.id.user_avator);                
                holder.nickNameView = (TextView) convertView.findViewById(R.id.nick_name);
                convertView.setTag(holder);
            } else {
                holder = (RecommendViewHolder) convertView.getTag();
            }
            // A null entry leaves the recycled view as it was, without binding or a listener.
            final FriendItem friend = friends.get(position);
            if (friend != null) {
                ImageLoaderHelper.getImageLoader().displayImage(friend.getAvatarUrl(), holder.avatarView,
                        AppUtils.getAvatarImageOptions(), null);
                holder.avatarView.setUserType(friend.getUserType());
                holder.nickNameView.setText(friend.getNickName());
                holder.userInfoArea.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent toProfile = new Intent();
                        toProfile.putExtra("profile_identity_type", 0);
                        toProfile.putExtra("profile_identity_value", friend.getUserId());
                        toProfile.setClass(activity, ProfileInfoFragmentActivity.class);
                        startActivityForResult(toProfile, 15);
                        StatsReporter.onRecommendUserClick();
                    }
                });
            }
            return convertView;
        }

        final class RecommendViewHolder {
            LinearLayout userInfoArea;
            CircleView avatarView;            
            TextView nickNameView;
        }
    }

    /**
     * A null list leaves friends untouched but still notifies the adapter. An empty list clears
     * friends and hides the section. Otherwise the contents become every user except the logged-in
     * one, matched against LoginUtils.getUserId. For example, eight users that include the current
     * user leave seven.
     */
    private void updateRecommend(ArrayList<FriendItem> recommends) {
        if (recommends != null ) {
            if(recommends.size()>0){
                friends.clear();
                for (FriendItem item : recommends) {
                    if(!LoginUtils.getUserId(XApplication.getContext()).equals(item.getUserId())){
                        friends.add(item);
                    }
                }
                recommendParent.setVisibility(View.VISIBLE);
            }else{
                friends.clear();
                recommendParent.setVisibility(View.GONE);
            }
        }
        friends = (ArrayList<FriendItem>) friends;
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The empty message appears only when both the new and the current lists are empty. Otherwise
     * the new list replaces the preview, so an empty result after earlier feeds clears the preview
     * without showing the message. Callers pass a non-null list; case 7 calls this only with a
     * non-null object.
     */
    public final void updateNearbyFeeds(ArrayList<Feed> feeds) {
        if (feeds.size() == 0 && nearbyFeeds.size() == 0) {
            errorTitle.setVisibility(View.VISIBLE);
            errorTitle.setText(activity.getString(R.string.nearby_feed_null));
        } else {
            errorTitle.setVisibility(View.GONE);
            nearbyFeeds = feeds;
            nearbyPreView.setFeeds(nearbyFeeds);
        }
    }
    
	/**
	 * Handles code 105, the location request made in loadData. A grant starts locating. A denial
	 * or an empty result posts message 20 and also toasts the same no-permission text.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case 105:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocating();
            } else {
                Message msg = new Message();
                String desc = String.format(getString(R.string.have_no_permission), getString(R.string.location));
                msg.obj = desc;
                msg.what = 20;
                handler.sendMessage(msg);
                ToastUtil.show(desc);
            }
            break;
        default:
            break;
        }		
	}	
}
