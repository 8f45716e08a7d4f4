/*
 * Shows a two-column staggered grid of posts near the device's current position, with
 * pull-to-refresh and load-more paging. Each refresh clears the list, checks the fine-location
 * permission, asks LocationHelper for one fix, and hands the result to the main-thread handler as
 * message 1 (success) or 2 (failure). On success the handler resets paging and calls requestFeeds
 * with the stored latitude and longitude. Responses go to showFeeds or appendFeeds depending on
 * loadType. Those methods move the page and pageIndex counters and set the list footer. The inner
 * adapter reads the activity's feeds list directly, so any change to that list must be followed by
 * an adapter notification.
 */
package cn.dradaria.neoshare.discovery.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.LocationHelper;
import cn.dradaria.neoshare.discovery.model.LabelText;
import cn.dradaria.neoshare.discovery.model.PostInfo;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.NearbyFeedRequest;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.LocationUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ShapeImageView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.tencent.map.geolocation.TencentLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Title: 附近的自拍页面<br>
 */
@Instrumented
public class NearbyActivity extends AbstractActivity {

    /**
     * Shows the resolved address caption, or a status string while checking permission, locating,
     * or after a failure.
     */
    private TextView locationText;
    private PullRefreshLayout refreshLayout;
    private NeoRecyclerView recyclerView;
    private NearbyAdapter adapter;
    private LoadingView loadingView;
    private LinearLayout emptyView;
    private Button publishButton;
    private TextView titleView;
    private ScrollableLayout scrollLayout;
    /**
     * Set to 0 by loadFirstPage and 1 by loadNextPage. It is read only when a response or failure
     * arrives, so it reflects the latest load call rather than the one that sent that request.
     */
    private int loadType = 0;
    /**
     * Last fix stored by locationCallback: title holds latitude, subtitle holds longitude, and
     * caption holds the joined address parts. It stays null until the first successful fix, and
     * requestFeeds sends nothing while it is null.
     */
    private LabelText location;
    /**
     * Shared backing list for NearbyAdapter. checkPermissionAndLocate replaces it with a new empty
     * list, and setFeeds and addFeeds change it in place.
     */
    private List<PostInfo> feeds;
    /**
     * Outer paging counter that runs from 1 to 7. It advances when a page returns fewer than 10
     * items, or none at all.
     */
    private int page = 1;
    /**
     * Inner counter within the current page. It goes up after each non-empty full result and
     * returns to 1 whenever page changes.
     */
    private int pageIndex = 1;
    /**
     * Recorded in onCreate and paired with the destroy time so the browse duration can be tracked.
     */
    private long startTime;

    /**
     * Stripped, together with spaces, from the caption before it is displayed.
     */
    private static final String COMMA = ",";

    /**
     * Handles a single location result and then unregisters itself, so the next refresh must
     * register again through requestLocation.
     */
    private LocationHelper.LocationResultListener locationCallback = new LocationHelper.LocationResultListener() {

        @Override
        public void onLocationResult(TencentLocation location) {
            // A null location counts as a failure and is reported as message 2.
            if (null != location) {
                if (NearbyActivity.this.location == null) {
                    NearbyActivity.this.location = new LabelText();
                }
                // Joins the city, district, town, village, street and street number with no
                // separators. Any part that is empty or equals "unknown" (in any case) is skipped,
                // so a fix with only a city and street yields just those two parts run together.
                StringBuffer buffer = new StringBuffer();
                if(!TextUtils.isEmpty(location.getCity()) && !"unknown".equalsIgnoreCase(location.getCity())){
                    buffer.append(location.getCity());
                }
                if(!TextUtils.isEmpty(location.getDistrict()) && !"unknown".equalsIgnoreCase(location.getDistrict())){
                    buffer.append(location.getDistrict());
                }
                if(!TextUtils.isEmpty(location.getTown()) && !"unknown".equalsIgnoreCase(location.getTown())){
                    buffer.append(location.getTown());
                }
                if(!TextUtils.isEmpty(location.getVillage()) && !"unknown".equalsIgnoreCase(location.getVillage())){
                    buffer.append(location.getVillage());
                }
                if(!TextUtils.isEmpty(location.getStreet()) && !"unknown".equalsIgnoreCase(location.getStreet())){
                    buffer.append(location.getStreet());
                }
                if(!TextUtils.isEmpty(location.getStreetNo()) && !"unknown".equalsIgnoreCase(location.getStreetNo())){
                    buffer.append(location.getStreetNo());
                }
                NearbyActivity.this.location.setCaption(buffer.toString());
                NearbyActivity.this.location.setTitle(String.valueOf(location.getLatitude()));
                NearbyActivity.this.location.setSubtitle(String.valueOf(location.getLongitude()));
                // The result is sent through the handler instead of updating views here, so all
                // view work and the follow-up request run on the handler's thread.
                NearbyActivity.this.handler.sendEmptyMessage(1);
            } else {
                NearbyActivity.this.handler.sendEmptyMessage(2);
            }
            //无论定位成功或失败，请及时调用removeUpdates
            LocationHelper.getInstance().removeListener(locationCallback);
        }

    };

    /**
     * A pull gesture repeats the whole permission, location and load sequence rather than only
     * reloading the current position.
     */
    PullRefreshLayout.OnRefreshListener refreshListener = new PullRefreshLayout.OnRefreshListener() {

        @Override
		public void onRefresh() {
            checkPermissionAndLocate();
        }

    };

    /**
     * Created by the no-argument constructor during activity construction, so it dispatches on
     * that thread's looper. Message 1 means a fix is stored in location, and message 2 means
     * locating failed or permission was denied.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    LogUtil2.logDebugTag("NearbyActivity", "locateCallback,model:" + location.getTitle() + ";" + location.getSubtitle());
                    String locationCaption = location.getCaption();
                    // The caption is never null once the callback has run, because it comes from
                    // StringBuffer.toString; an all-skipped address gives an empty caption.
                    if (locationCaption != null) {
                        locationCaption = locationCaption.replace(COMMA, "").replace(" ", "");
                    }
                    locationText.setText(locationCaption);
                    // The full loading view appears only when the grid is empty. Otherwise the
                    // existing items stay visible under the refresh spinner.
                    if (adapter.getItemCount() == 0) {
                        loadingView.showLoading();
                    }
                    // A new fix starts paging over from the first page and first index.
                    page = 1;
                    pageIndex = 1;
                    loadFirstPage();
                    break;
                case 2:
                    LogUtil2.logDebugTag("NearbyActivity", "locate error!");
                    // The failure text depends on connectivity: locate_error when the network is
                    // up, network_error when it is not.
                    if (NetworkUtils.isNetworkAvailable()) {
                        locationText.setText(R.string.locate_error);
                    } else {
                        locationText.setText(R.string.network_error);
                    }
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        // The call order matters: initViews must run before checkPermissionAndLocate, because that
        // method uses adapter, locationText and refreshLayout.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(bundle);
        setContentView(R.layout.nearby_layout);
        startTime = System.currentTimeMillis();
        initViews();
        checkPermissionAndLocate();
        ReYunTracker.trackNearbyPhotoView(getContext());

        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1001 restarts the whole permission and location check; the result code and
        // data are ignored.
        if (requestCode == 1001) {
            NeoLog.debug("NearbyActivity", "The last location switch state was off,recheck it.");
            checkPermissionAndLocate();
        }
    }

    /**
     * Returns whatever requestLocation returns, or false when location services are off. In that
     * case the user is told to turn them on and the refresh spinner stops, because no callback
     * will arrive.
     */
    private boolean startLocating() {
        boolean result = false;
        if (LocationUtils.ensureLocationEnabled(this)) {
            locationText.setText(R.string.postion_instruct);
            result = LocationHelper.getInstance().requestLocation(locationCallback);
        } else {
            NeoLog.debug("NearbyActivity", "The location switch state is off.");
            locationText.setText(R.string.please_open_loaction_switch);
            refreshLayout.setRefreshing(false);
        }
        return result;
    }

    /**
     * A new empty list is assigned before notifying the adapter, so the grid is blank while
     * locating. The permission check then decides between locating right away and asking for
     * permission, whose answer comes back in onRequestPermissionsResult.
     */
    private void checkPermissionAndLocate() {
        feeds = new ArrayList<PostInfo>();
        adapter.notifyDataSetChanged();
        locationText.setText(R.string.check_location_permission);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocating();
        } else {
            requestLocationPermission();
        }
    }

    /**
     * A first-page load hides the footer, and the response replaces the whole list.
     */
    private void loadFirstPage() {
        loadType = 0;
        recyclerView.hideFooter();
        requestFeeds(location);
    }

    /**
     * A next-page load shows the footer spinner, and the response is appended to the list.
     */
    private void loadNextPage() {
        loadType = 1;
        recyclerView.setFooterLoading();
        requestFeeds(location);
    }

    /**
     * Handles a first-page response. An empty page moves to the next page and reloads, up to page
     * 7; after that the list is cleared and the end footer shows. For example, if pages 1–3 each
     * come back empty, page 4 is requested next, with pageIndex reset to 1.
     */
    private void showFeeds(ArrayList<PostInfo> feeds) {
        refreshLayout.setRefreshing(false);
        loadingView.hideLoading();
        if (feeds != null) {
            if (feeds.size() == 0) {
                pageIndex = 1;
                page++;
                // When page goes past 7, setFeeds(null) clears the list and notifies the adapter,
                // then the end footer is shown.
                if (page > 7) {
                    adapter.setFeeds((ArrayList<PostInfo>) null);
                    recyclerView.setFooterTheEnd();
                } else {
                    loadFirstPage();
                }
            } else {
                adapter.setFeeds(feeds);
                pageIndex++;
                emptyView.setVisibility(View.GONE);
                // On page 1, a result of 10 items or fewer sets the footer to its normal state.
                // For other pages, or longer results, the footer is left as it was.
                if (page == 1 && feeds.size() <= 10) {
                    recyclerView.setFooterNormal();
                }
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed first load with nothing on screen shows the full-screen network error. If items are
     * already showing, only a toast appears and the items stay.
     */
    private void showLoadError() {
        refreshLayout.setRefreshing(false);
        if (adapter.getItemCount() == 0) {
            loadingView.showNetworkError();
        } else {
            ToastUtil.showToast(R.string.detail_network_error);
        }
    }

    /**
     * Handles a load-more response. Fewer than 10 items is taken as the end of the current page:
     * on page 7 or later the end footer shows; otherwise paging moves to the next page. An empty
     * result fetches that next page at once, chaining through empty pages until one has items or
     * page 7 is reached. A full page of 10 just advances pageIndex.
     */
    private void appendFeeds(ArrayList<PostInfo> feeds) {
        if (feeds != null) {
            adapter.addFeeds(feeds);
            if (feeds.size() < 10) {
                if (page >= 7) {
                    recyclerView.setFooterTheEnd();
                } else {
                    page++;
                    pageIndex = 1;
                    if (feeds.size() == 0) {
                        loadNextPage();
                    } else {
                        recyclerView.hideFooter();
                    }
                }
            } else {
                pageIndex++;
                recyclerView.hideFooter();
            }
        } else {
            recyclerView.setFooterTheEnd();
        }
    }

    private void onLoadMoreError() {
        recyclerView.setFooterNetWorkError();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Any non-"1" code ends the loading state and is shown as the toast text. Code "1001" also
     * sends the token-error broadcast, tagged with the same string as the request.
     */
    private void showErrorMessage(String errorCode) {
        loadingView.hideLoading();
        refreshLayout.setRefreshing(false);
        if("1001".equals(errorCode)) {
            CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(),
                    "request_nearby_feed");
        }
        ToastUtil.showToast(errorCode);
    }

    /**
     * Sends page, pageIndex and a fixed page size of 10 to the feed endpoint, using latitude and
     * longitude from the stored LabelText. A null location sends nothing, so the caller's spinners
     * are left as they were.
     */
    private void requestFeeds(LabelText location) {
        if (location != null) {
            ApiRequest<Map<String, Object>> result = new NearbyFeedRequest(location.getTitle(), location.getSubtitle(), page, pageIndex, 10, new ResultCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((Map<String, Object>) response);
                }

                public void handleResponse(Map<String, Object> result) {
                    // The response map is expected to hold a String "code" and, on success, an
                    // ArrayList of PostInfo under "data". A missing code would throw here.
                    String state = (String) result.get("code");
                    if (state.equals(String.valueOf(1))) {
                        if (loadType == 0) {
                            showFeeds((ArrayList<PostInfo>) result.get("data"));
                        } else {
                            appendFeeds((ArrayList<PostInfo>) result.get("data"));
                        }
                    } else {
                        showErrorMessage(state);
                    }
                }

                @Override
                public void onFail(NetworkException e) {
                    if (loadType == 0) {
                        showLoadError();
                    } else {
                        onLoadMoreError();
                    }
                }
            });
            // This tag is also used as the token-error broadcast source in showErrorMessage.
            result.setTag("request_nearby_feed");
            result.execute();
        }
    }

    /**
     * The adapter is created here and attached before any data exists; its getItemCount treats a
     * null feeds list as empty. Reaching the end of the grid calls loadNextPage.
     */
    private void initViews() {
        showBackView();
        locationText = (TextView) findViewById(R.id.near_location);
        refreshLayout = (PullRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        recyclerView = (NeoRecyclerView) findViewById(R.id.recommend_feed_list);
        adapter = new NearbyAdapter();
        refreshLayout.setOnRefreshListener(refreshListener);
        recyclerView.setAdapter(adapter);
        // Two columns, so the adapter's item width is computed for half the screen.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.nearby_loadingview);
        emptyView = (LinearLayout)findViewById(R.id.empty_status);
        titleView = (TextView)findViewById(R.id.content_title);
        titleView.setText(R.string.nearby_pretty);
        scrollLayout = (ScrollableLayout)findViewById(R.id.scroll_view);
        initScrollListener();

        publishButton = (Button)findViewById(R.id.publish_btn);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, NearbyActivity.class);
                // The image selection screen opens only when checkLoginAndNotify returns false.
                boolean logined = AccountPrefs.checkLoginAndNotify(NearbyActivity.this);
                if (!logined) {
                    Intent it = new Intent();
                    it.setClass(NearbyActivity.this, ImageSelectionActivity.class);
                    startActivity(it);
                }
            }
        });
    }
    
    /**
     * The page title text appears only after the content has scrolled past the in-page title
     * view's height less 6 dp. Above that point the title text is empty, because the in-page title
     * is still visible.
     */
    private void initScrollListener(){
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                NeoLog.debug("NearbyActivity","currentY=="+currentY);
                float toTopHeight = titleView.getMeasuredHeight() - CommonUtils.dipToPx(getContext(), 6.0F);
                NeoLog.debug("NearbyActivity","toTopHeight=="+toTopHeight);
                if (currentY > toTopHeight) {
                    setTitleText(R.string.nearby_pretty);
                } else {
                    setTitleText("");
                }
            }
        });
    }

    /**
     * Reports the browse duration from startTime to now, and stops location so no further callback
     * arrives after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        EventTracker.DiscoverEvents.trackBrowseNearbyPrettyPhoto(
                getApplicationContext(), startTime, System.currentTimeMillis());
        LocationHelper.getInstance().stopLocation();
        super.onDestroy();
    }

    /**
     * Double-tapping the title starts the pull-refresh animation from code.
     */
    @Override
    protected void onTitleDoubleClick() {
        super.onTitleDoubleClick();
        refreshLayout.autoRefresh();
    }

    /**
     * Request code 105 is matched in onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION},
                105);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 105: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocating();
                } else {
                    onLocationPermissionDenied();
                }
                return;
            }
        }
    }

    /**
     * The toast fills the location name into the no-permission format string. Message 2 then sets
     * the failure text and stops the refresh spinner.
     */
    private void onLocationPermissionDenied() {
        ToastUtil.showToast(String.format(getString(R.string.have_no_permission),
                getString(R.string.location)));
        handler.sendEmptyMessage(2);
    }

    /**
     * Lifecycle overrides report each transition to ActivityInfo; some record start and end around
     * the super call.
     */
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
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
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

    /**
     * Binds the feeds list to grid cells. The list belongs to the activity and the adapter only
     * reads or changes it in place, so it must not be null when setFeeds or addFeeds runs.
     */
    class NearbyAdapter extends RecyclerView.Adapter {

        private int itemWidth;

        public NearbyAdapter() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Item width is the screen width minus three indents (left, centre, right), split
            // between two columns. For example, a 1080 px screen with a 36 px indent gives (1080 -
            // 108) / 2 = 486 px.
            int ImgIndent = (int) XApplication.getXResource().getDimension(R.dimen.dimen_36);
            itemWidth = (dm.widthPixels - ImgIndent * 3) / 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createItemView(parent, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FeedViewHolder) holder, position);
        }

        public FeedViewHolder createItemView(ViewGroup parent, int position) {
            return new FeedViewHolder(LayoutInflater.from(XApplication.getContext()).inflate(R.layout.nearby_feed_item, parent, false));
        }

        /**
         * Always clears the shared list. It notifies after clearing when given null, or after
         * adding a non-empty list. An empty non-null list leaves the list cleared without a
         * notification, because addAll returns false.
         */
        private void setFeeds(ArrayList<PostInfo> feeds) {
            NearbyActivity.this.feeds.clear();
            if (feeds == null) {
                notifyDataSetChanged();
            } else if (NearbyActivity.this.feeds.addAll(feeds)) {
                notifyDataSetChanged();
            }
        }

        /**
         * Uses a range insert from the old size, so existing cells are not rebound. An empty list
         * changes nothing and sends no notification.
         */
        private void addFeeds(ArrayList<PostInfo> feeds) {
            if (feeds != null) {
                final int oldSize = NearbyActivity.this.feeds.size();
                if (NearbyActivity.this.feeds.addAll(feeds)) {
                    notifyItemRangeInserted(oldSize, feeds.size());
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are the position offset by 16, so an item's id changes if it moves.
            return position + 16;
        }

        @Override
        public int getItemCount() {
            return NearbyActivity.this.feeds == null ? 0 : NearbyActivity.this.feeds.size();
        }

        public void bindItem(FeedViewHolder viewHolder, int position) {
            PostInfo feed = feeds.get(position);
            adjustImageHeight(viewHolder, feed);
            bindFeed(viewHolder, feed, position);
        }

        /**
         * Sets the cell height before the image loads so the staggered grid can lay out right
         * away. The aspect ratio is treated as width over height: with a 486 px width and a ratio
         * of 0.75, the height is 648 px. A zero ratio would give an overflowing float that the int
         * cast clamps.
         */
        public void adjustImageHeight(FeedViewHolder holder, PostInfo feed) {
            float aspectRatio = feed.getAspectRatio();
            int imageHeight = (int) (itemWidth / aspectRatio);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)holder.image.getLayoutParams();
            if (null == params) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imageHeight);
            } else {
                params.height = imageHeight;
            }
            holder.image.setLayoutParams(params);
        }

        private void bindFeed(final FeedViewHolder holder, final PostInfo feed, final int position) {
            holder.nameView.setText(feed.getUser().getNickName());
            holder.distanceView.setText(formatDistance(feed.getDistance()));
            // signView is cleared when the content is empty, so a recycled row does not keep the
            // previous text.
            if(!TextUtils.isEmpty(feed.getContent())){
                holder.signView.setText(feed.getContent());
            } else {
                holder.signView.setText("");
            }

            // Type 2 gets the play icon and a duration label, and a panoramic post gets the wider
            // VR badge background with 20 dp left padding instead of 16 dp. For other types, a
            // panoramic post shows a fixed "360°" label and a GIF gets the GIF icon. Every branch
            // sets the visibility of both views, so a reused cell does not keep the previous
            // post's badges.
            if(2 == feed.getType()){
                holder.gifIcon.setImageResource(R.drawable.play_icon);
                holder.gifIcon.setVisibility(View.VISIBLE);
                if(feed.isPanoramic()){
                    holder.durationView.setPadding(CommonUtils.dipToPx(mContext, 20.0F),0,0,0);
                    holder.durationView.setBackgroundResource(R.drawable.icon_vr_duration);
                }else{
                    holder.durationView.setPadding(CommonUtils.dipToPx(mContext, 16.0F),0,0,0);
                    holder.durationView.setBackgroundResource(R.drawable.icon_video_duration);
                }
                holder.durationView.setText(CommonUtils.formatDuration(XApplication.getContext(),feed.getVideoTime()));
                holder.durationView.setVisibility(View.VISIBLE);
            }else{
                if(feed.isPanoramic()){
                    holder.durationView.setPadding(CommonUtils.dipToPx(mContext, 20.0F),0,0,0);
                    holder.durationView.setBackgroundResource(R.drawable.icon_vr_duration);
                    holder.durationView.setVisibility(View.VISIBLE);
                    holder.durationView.setText("360\u00b0");
                }else{
                    holder.durationView.setVisibility(View.GONE);
                }

                if(feed.isGif()) {
                    holder.gifIcon.setImageResource(R.drawable.gif);
                    holder.gifIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.gifIcon.setVisibility(View.GONE);
                }
            }

            float aspectRatio = feed.getAspectRatio();
            // Recomputes the same height as adjustImageHeight so the callback can size the loaded
            // bitmap to the cell.
            final int imageHeight = (int) (itemWidth / aspectRatio);
            LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {
                @Override
                public void onStart2() {
                    // Nothing to do
                }

                @Override
                public void onResourceReady(Bitmap bitmap) {
                    scaleImage(feed, itemWidth, imageHeight, bitmap, holder.image);
                }

                @Override
                public void onFailure(Exception e) {
                }
            };

            // Requests a URL sized for the cell width. The image callback applies the scale once
            // the bitmap arrives.
            String photoUrl = feed.getDisplayUrl(itemWidth);
            NeoLog.info("NearbyActivity", "bindData photoUrl:" + photoUrl);
            ImageLoader.INSTANCE.displayImage(NearbyActivity.this, holder.image,
                    photoUrl, ImageOptions.configOptions(null), callback);
            ImageLoader.INSTANCE.displayImage(NearbyActivity.this, holder.avatar,
                    feed.getUser().getAvatarUrl(), ImageOptions.avatarOptions(), null);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, NearbyActivity.class);
                    // The detail screen receives every loaded post id, plus the tapped position as
                    // the swap index, so it can move between posts in grid order. Latitude and
                    // longitude come from the activity's current location when the tap happens,
                    // not when the cell was bound.
                    List<String> feedIds = new ArrayList<String>(feeds.size());
                    for (PostInfo recommendFeed : feeds) {
                        feedIds.add(recommendFeed.getPostId());
                    }
                    String feedId = "" + feed.getPostId();
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(mContext, FeedDetailActivity.class);
                    intent.putExtra("source", "nearby_recommend_feed");
                    intent.putExtra("feed_id", feedId);

                    Bundle bundle = FeedBundles.createFeedIdsBundle(16, feedIds);

                    bundle.putString("latitude", location.getTitle());
                    bundle.putString("longitude", location.getSubtitle());

                    intent.putExtra("swipe", bundle);
                    intent.putExtra("type", bundle.getInt("type", 0));
                    intent.putExtra("feed_detail_swap_index", position);
                    mContext.startActivity(intent);
                }
            });
            holder.userArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, NearbyActivity.class);
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", feed.getUser().getUserId());
                    intent.setClass(mContext, ProfileInfoFragmentActivity.class);
                    startActivity(intent);
                }
            });
        }

        /**
         * Scales a wide post to the view width and a tall post to the view height, both through
         * MATRIX mode. Any other post uses CENTER_CROP, where the ImageView works out its own
         * matrix and the scale of 1 set below has no effect. For example, a wide 972 px bitmap in
         * a 486 px cell is scaled by 0.5.
         */
        private void scaleImage(PostInfo feed, int viewWidth,
                                int viewHeight, Bitmap bitmap, ImageView imageView) {
			if (bitmap == null) {
                return;
            }
			
			int bitmapWidth  = bitmap.getWidth();
	        int bitmapHeight = bitmap.getHeight();

	        float scale = 1;
	        Matrix matrix = imageView.getImageMatrix();
	        
	        if (feed.isWide()) {
	        	scale = (float)viewWidth / (float)bitmapWidth;
	        	imageView.setScaleType(ImageView.ScaleType.MATRIX);
	        } else if (feed.isTall()) {
	            scale = (float)viewHeight / (float)bitmapHeight;
	            imageView.setScaleType(ImageView.ScaleType.MATRIX);
	        } else {
	        	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        }

	        matrix.setScale(scale, scale);
	        imageView.setImageMatrix(matrix);
        }

        /**
         * Takes the distance as a numeric string in metres; a non-numeric value makes parseInt
         * throw. Under 900, the value moves up to the next multiple of 100: 250 becomes 300, and
         * an exact 300 becomes 400. From 900 up, it moves to the next whole kilometre: 900 gives 1
         * and 1500 gives 2, while an exact 2000 gives 3.
         */
        public String formatDistance(String source) {
            Integer distance = Integer.parseInt(source);
            if (distance < 900) {
                distance = distance + 100 - (distance % 100);
                return distance + XApplication.getContext().getString(R.string.meters);
            }
            int kiloMeters = (distance + 1000 - (distance % 1000)) / 1000;
            return kiloMeters + XApplication.getContext().getString(R.string.kilo_meters);
        }

    }

    /**
     * Holds the views of one grid cell, looked up once when the cell is created so that binding
     * does not search the layout again.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder {

        ShapeImageView image;
        CircleView avatar;
        TextView nameView;
        ImageView gifIcon;
        TextView distanceView;
        TextView durationView;
        TextView signView;
        LinearLayout userArea;

        public FeedViewHolder(View itemView) {
            super(itemView);
            this.image = (ShapeImageView) itemView.findViewById(R.id.neaby_feed_img);
            this.avatar = (CircleView) itemView.findViewById(R.id.neaby_user_avator);
            this.nameView = (TextView) itemView.findViewById(R.id.nearby_user_name);
            this.distanceView = (TextView) itemView.findViewById(R.id.nearby_user_distance);
            this.userArea = (LinearLayout)itemView.findViewById(R.id.user_area);
            this.gifIcon = (ImageView) itemView.findViewById(R.id.is_gif);
            this.durationView = (TextView) itemView.findViewById(R.id.tv_video_duration);
            this.signView = (TextView)itemView.findViewById(R.id.nearby_user_sign);
        }
    }

}
