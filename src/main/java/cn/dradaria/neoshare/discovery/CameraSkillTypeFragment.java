/*
 * Shows the feeds of one camera-skill category as a two-column waterfall of cover images, with
 * pull-down refresh and pull-up paging. A request goes through CircleService with the current load
 * mode, and requestListener parses the reply and posts it to feedHandler. feedHandler updates the
 * feed list and starts a background thread that posts each cover URL to coverHandler 100 ms apart.
 * coverHandler loads the image into an off-screen ImageView; when the bitmap arrives, addCoverItem
 * inflates an item sized to the bitmap's aspect ratio and appends it to the currently shortest
 * column. initColumns, clearColumns and createColumns reset the shared per-column arrays and maps
 * together on refresh.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.FeedResponseCallback;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.CameraSkillFeedResponse;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class CameraSkillTypeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = CameraSkillTypeFragment.class.getSimpleName();

    private final int MSG_REFRESH = 0x01;

    private final int MSG_LOAD_MORE = 0x02;

    private final int MSG_EMPTY = 0x03;

    private final int MSG_COVER = 0x04;

    /**
     * Page size for each request. It is also used to work out the next page number when loading
     * more.
     */
    private int pageSize = 10;

    /**
     * Category id, read from the "id" argument that newInstance sets.
     */
    private int categoryId;

    /**
     * Half the device width. It is the target width when scaling cover heights and when sizing the
     * off-screen image views.
     */
    private int columnWidth;

    private int columnCount = 2;

    private View rootView;

    private CircleService service;

    private PullToRefreshScrollView scrollView;

    private LoadingView loadingView;

    /**
     * One map per column, from an item's index in that column to the column's summed item height
     * after that item was added.
     */
    private HashMap<Integer, Integer>[] columnItemTops = null;

    private int itemMargin; //each item's margin.

    private LinearLayout container;  // main

    private ArrayList<LinearLayout> columns;//column list.

    /**
     * Running sum of item heights per column, without margins. shortestColumn reads it to choose
     * where the next item goes.
     */
    private int[] columnHeights;  //all column heights.

    /**
     * Item views keyed by cover URL; cleared along with the columns on refresh.
     */
    private HashMap<String, FrameLayout> coverLayouts;

    /**
     * Cover URLs already placed. addCoverItem skips any URL found here, so re-posting all covers
     * after a load-more adds only the new ones.
     */
    private HashMap<String, Integer> loadedCovers;

    private int[] columnTops;

    private int[] lastItemIndex;

    /**
     * Item count per column minus one. It starts at -1 so the first item added to a column gets
     * index 0.
     */
    private int[] columnItemCount;

    private int screenHeight;

    /**
     * feedHandler changes this list, and the cover threads copy it; both do so while synchronized
     * on the list itself.
     */
    List<CameraSkillFeed> feeds;

    /**
     * Either "refresh" or "loadMore". It is sent with each request, and onComplete matches on the
     * mode string it receives.
     */
    private String loadMode;

    private ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();

    /**
     * Holds the off-screen image views while their images load; the loading listener removes each
     * one when its load ends.
     */
    ArrayList<ImageView> loadingImages = new ArrayList<ImageView>();

    /**
     * onCreate reads the category from these arguments, so the fragment must be created through
     * this method.
     */
    public static CameraSkillTypeFragment newInstance(int category) {
        CameraSkillTypeFragment fragment = new CameraSkillTypeFragment();
        Bundle args = new Bundle();
        args.putInt("id", category);
        fragment.setArguments(args);
        return fragment;
    }

    public CameraSkillTypeFragment() {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Throws if the fragment was created without arguments.
        categoryId = bundle.getInt("id");
        itemMargin = getActivity().getResources().getDimensionPixelSize(
                R.dimen.margin_36);
        // On a 1080-pixel-wide device, for example, each column is 540 pixels.
        columnWidth = XApplication.getDeviceWidth() / columnCount;
        service = CircleService.INSTANCE;
        // The state is created here, before any view exists. createColumns needs container, so it
        // runs later in onCreateView.
        initColumns();
        feeds = new ArrayList<CameraSkillFeed>();
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        ((CameraSkillActivity) getActivity()).hideLoading();
    }

    private void initColumns() {
        columnHeights = new int[columnCount];
        coverLayouts = new HashMap<String, FrameLayout>();
        loadedCovers = new HashMap<String, Integer>();
        columnItemTops = new HashMap[columnCount];
        columnItemCount = new int[columnCount];
        lastItemIndex = new int[columnCount];
        columnTops = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columnItemCount[i] = -1;
            lastItemIndex[i] = -1;
            columnItemTops[i] = new HashMap<Integer, Integer>();
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container, final Bundle savedInstanceState) {

        // A kept rootView is detached from its old parent so it can be returned again, since
        // adding a view that still has a parent throws.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.camera_skill_feed_fragment,
                    container, false);
            AppLog.log(TAG, "onCreateViewInner");
            scrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.waterfall_scroll);
            scrollView.setOnRefreshListener(scrollListener);
            this.container = (LinearLayout) rootView
                    .findViewById(R.id.waterfall_container);
            loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
            createColumns();
        }
        // Only an empty page shows the spinner; a reused view keeps its items visible during the
        // reload.
        if (feeds.size() == 0) {
            loadingView.showLoading();
        }
        // Every view creation triggers a fresh request for the first page.
        reloadFeeds();
        return rootView;
    }

    private void createColumns() {
        columns = new ArrayList<LinearLayout>();
        for (int i = 0; i < columnCount; i++) {
            LinearLayout linearLayout = new LinearLayout(XApplication.getContext());
            // Width 0 with weight 1 splits the container width equally among the columns.
            LinearLayout.LayoutParams columnLayoutParam = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1);
            // Outer edges get the full margin and inner edges half of it, so the gap between the
            // two columns also equals one margin. Columns past index 1 get no padding.
            if (i == 0) {
                linearLayout.setPadding(itemMargin, 0, itemMargin / 2, 0);
            } else if (i == 1) {
                linearLayout.setPadding(itemMargin / 2, 0, itemMargin, 0);
            }
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(columnLayoutParam);
            columns.add(linearLayout);
            container.addView(linearLayout);
        }
    }

    private PullToRefreshBase.OnRefreshListener2<ScrollView> scrollListener
            // Refresh event listenner.
            = new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
        // Pull down to refresh.
        @Override
        public void onPullDownToRefresh() {
            reloadFeeds();
        }

        // Pull up to load more.
        @Override
        public void onPullUpToRefresh() {
            loadMode = "loadMore";
            // The next page follows the pages already loaded. With 20 feeds and a page size of 10,
            // ceil(2.0) = 2, so page 3 is requested.
            int loadCount = (int) Math.ceil((double) feeds.size() / pageSize);
            requestFeeds(loadCount + 1, pageSize);
        }

    };

    private void reloadFeeds() {
        // Refresh always asks for the first page.
        loadMode = "refresh";
        requestFeeds(1, pageSize);
    }

    private void requestFeeds(int page, int size) {
        getActivity();
        service.requestCameraSkillFeeds("YOUR_APP_KEY", categoryId, page, size, loadMode, requestListener);
    }

    private ServiceCallback requestListener = new FeedResponseCallback() {

        @Override
        public final void onComplete(final String message, final String mode) {
            CameraSkillFeedResponse response = new CameraSkillFeedResponse();
            response.parse(message);
            List<CameraSkillFeed> cameraSkillFeeds = response.getFeedList();
            Message msg = null;
            // Routes on the mode string passed back with this reply.
            if (mode.equals("refresh")) {
                msg = feedHandler.obtainMessage(MSG_REFRESH, cameraSkillFeeds);
            } else if (mode.equals("loadMore")) {
                msg = feedHandler.obtainMessage(MSG_LOAD_MORE, cameraSkillFeeds);
            }
            msg.sendToTarget();
        }

        @Override
        public final void onError(final ServiceError error, final String errorMessage) {
            // Every error maps to MSG_EMPTY, which keeps existing items or shows the failure view.
            feedHandler.obtainMessage(MSG_EMPTY).sendToTarget();
        }
    };

    Handler feedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH: {
                    scrollView.onRefreshComplete();
                    loadingView.dismiss();
                    List<CameraSkillFeed> cameraSkillFeeds = (List<CameraSkillFeed>) msg.obj;
                    synchronized (feeds) {
                        // A null or empty refresh result leaves the current items and columns in
                        // place.
                        if (cameraSkillFeeds != null && cameraSkillFeeds.size() > 0) {
                            Log.e("jhf", "-------------->cameraSkillFeeds size: " + cameraSkillFeeds.size());
                            feeds.clear();
                            // The order matters. clearColumns removes the column views and nulls
                            // the arrays, initColumns reallocates them, and createColumns adds
                            // fresh empty columns before any cover is placed.
                            clearColumns();
                            initColumns();
                            createColumns();
                            feeds.addAll(cameraSkillFeeds);
                        }
                    }
                    // Runs even when nothing changed. It posts every feed's cover URL to
                    // coverHandler in list order and pauses 100 ms between posts, so the image
                    // loads start staggered.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<CameraSkillFeed> pending;
                            synchronized (feeds) {
                                // Copies under the lock so the loop never iterates a list the main
                                // thread may be changing.
                                pending = new ArrayList<CameraSkillFeed>(feeds);
                            }
                            {
                                if (pending.size() > 0) {
                                    for (CameraSkillFeed feed : pending) {
                                        coverHandler.obtainMessage(MSG_COVER, feed.getCoverUrl()).sendToTarget();
                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }).start();
                }
                break;
                case MSG_LOAD_MORE: {
                    scrollView.onRefreshComplete();
                    loadingView.dismiss();
                    List<CameraSkillFeed> cameraSkillFeeds = (List<CameraSkillFeed>) msg.obj;
                    synchronized (feeds) {
                        if (cameraSkillFeeds != null && cameraSkillFeeds.size() > 0) {
                            Log.e("jhf", "-------------->cameraSkillFeeds size: " + cameraSkillFeeds.size());
                            // New feeds are appended, and the existing column layout is kept.
                            feeds.addAll(cameraSkillFeeds);
                        }
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<CameraSkillFeed> pending;
                            synchronized (feeds) {
                                pending = new ArrayList<CameraSkillFeed>(feeds);
                            }
                            {
                                if (pending.size() > 0) {
                                    for (CameraSkillFeed feed : pending) {
                                        // Covers already placed are posted again, but addCoverItem
                                        // skips them by URL.
                                        coverHandler.obtainMessage(MSG_COVER, feed.getCoverUrl()).sendToTarget();
                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }).start();
                }
                break;
                case MSG_EMPTY: {
                    scrollView.onRefreshComplete();
                    // After a failed request, items already shown stay and only the loading view
                    // is dismissed.
                    if (feeds != null && feeds.size() > 0) {
                        loadingView.dismiss();
                    } else {
                        loadingView.showFailure();
                    }
                }
                default:
                    break;
            }
        }
    };

    Handler coverHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COVER:
                    String coverUrl = (String) msg.obj;
                    // Off-screen target; the item is added once the bitmap has loaded.
                    ImageView image = new ImageView(XApplication.getContext());
                    // The size given to the loader is the column width by half the device height;
                    // the view itself is never attached.
                    image.setLayoutParams(new ViewGroup.LayoutParams(columnWidth, XApplication.getDeviceHeight() / 2));
                    // Keeps a reference to the target view until a listener callback removes it.
                    loadingImages.add(image);
                    XApplication.getContext();
                    imageLoader.displayImage(coverUrl, image, CommonUtils.getDisplayOptions(),
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    loadingImages.remove(view);
                                }

                                @Override
                                public void onLoadingComplete(String imageId, View view, Bitmap loadedImage) {
                                    loadingImages.remove(view);
                                    // imageId is the requested URI, which matches the feed cover
                                    // URL used as the key.
                                    addCoverItem(imageId, loadedImage);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                                    // A cover that fails to load is simply not added to the
                                    // waterfall.
                                    loadingImages.remove(view);
                                }
                            });
                    break;
            }
        }
    };

    private synchronized void addCoverItem(String coverUrl, Bitmap coverBitmap) {
        cn.dradaria.neoshare.AppLog.d("jhf", "--------------------->updateView coverurl: " + coverUrl);
        // Reallocates the counters if clearColumns left them null without a following initColumns.
        ensureArrays();
        if (!loadedCovers.containsKey(coverUrl)) {
            int bitmapWidth = coverBitmap.getWidth();
            int bitmapHeight = coverBitmap.getHeight();
            FrameLayout itemLayout = (FrameLayout) LayoutInflater.from(XApplication.getContext())
                    .inflate(R.layout.staggered_item, null);
            ImageView coverImage = (ImageView) itemLayout.findViewById(R.id.camera_skill_feed_cover);
            TextView descText = (TextView) itemLayout.findViewById(R.id.camera_skill_feed_desc);
            // Scales the height to the column width while keeping the aspect ratio. A 400x600
            // bitmap at width 540 gives 600*540/400 = 810 pixels, and integer division rounds
            // down.
            int itemheight = bitmapHeight * columnWidth / bitmapWidth;
            // Caps very tall covers at two screen heights.
            if (itemheight > 2 * screenHeight) {
                itemheight = 2 * screenHeight;
            }
            coverImage.setImageBitmap(coverBitmap);
            CameraSkillFeed feed = findFeedByCover(coverUrl);
            // Items without a matching feed get no text, tag or click handler, so onClick only
            // ever sees tagged views.
            if (feed != null) {
                descText.setText(feed.getDescription());
                itemLayout.setTag(feed);
                itemLayout.setOnClickListener(this);
            }
            // Each item goes into the column with the smallest summed height, which keeps the
            // columns close in length.
            int columnIndex = shortestColumn(columnHeights);
            columnHeights[columnIndex] += itemheight;
            loadedCovers.put(coverUrl, 1);
            coverLayouts.put(coverUrl, itemLayout);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    itemheight);
            itemParams.topMargin = itemMargin;
            columns.get(columnIndex).addView(itemLayout, itemParams);
            // The first index is 0 because of the -1 start. The map then records the column height
            // after this item.
            columnItemCount[columnIndex]++;
            columnItemTops[columnIndex].put(columnItemCount[columnIndex],
                    columnHeights[columnIndex]);
            lastItemIndex[columnIndex] = columnItemCount[columnIndex];
        }
    }

    /**
     * Linear search that returns the first feed whose cover URL matches, or null if none does.
     */
    private CameraSkillFeed findFeedByCover(String coverUrl) {
        for (CameraSkillFeed feed : feeds) {
            if (coverUrl.equals(feed.getCoverUrl())) {
                return feed;
            }
        }
        return null;
    }

    /**
     * 返回最短的列.
     */
    private static int shortestColumn(final int[] columnHeights) {
        // Ties go to the lower index because the comparison is strict: heights {500, 500} give 0,
        // and {810, 500} give 1.
        int shortest = 0;
        int count = columnHeights.length;
        for (int i = 0; i < count; i++) {
            if (columnHeights[i] < columnHeights[shortest]) {
                shortest = i;
            }
        }
        return shortest;
    }

    private void ensureArrays() {
        if (columnItemCount == null || lastItemIndex == null || columnTops == null
                || columnHeights == null) {
            columnItemCount = new int[columnCount];
            lastItemIndex = new int[columnCount];
            columnTops = new int[columnCount];
            columnHeights = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                columnItemCount[i] = -1;
                lastItemIndex[i] = -1;
                columnItemTops[i] = new HashMap<Integer, Integer>();
            }
        }
    }

    /**
     * Afterwards the columns list is empty and the counter arrays are null, so initColumns and
     * createColumns must run before items are added again.
     */
    private void clearColumns() {
        int size = columns.size();
        for (int i = 0; i < size; i++) {
            container.removeView(columns.get(i));
        }
        columns.clear();
        columnTops = null;
        lastItemIndex = null;
        columnItemCount = null;
        columnHeights = null;
        loadedCovers.clear();
        // This local count shadows the field; each column map is cleared in place.
        int columnCount = columnItemTops.length;
        for (int i = 0; i < columnCount; i++) {
            columnItemTops[i].clear();
        }
        coverLayouts.clear();
    }

    @Override
    public void onClick(View v) {
        CameraSkillFeed feed = (CameraSkillFeed) v.getTag();
        String feedUrl = feed.getFeedUrl();
        // Tapping an item with an empty feed URL does nothing.
        if (!TextUtils.isEmpty(feedUrl)) {
            int feedId = CommonUtils.parseFeedId(feedUrl);
            Intent intent = new Intent();
            // A URL that parses to a positive feed id opens the feed detail screen, with the id
            // passed as a string. Otherwise the cover, URL and description are passed to the
            // camera-skill detail screen.
            if (feedId > 0) {
                intent.putExtra("feed_id", feedId + "");
                intent.setClass(getActivity(), FeedDetailActivity.class);
            } else {
                intent = new Intent(getActivity(), CameraSkillDetailActivity.class);
                intent.putExtra("coverurl", feed.getCoverUrl());
                intent.putExtra("feedurl", feed.getFeedUrl());
                intent.putExtra("desc", feed.getDescription());
            }
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        // Lifecycle events are reported to the ActivityInfo agent under this class name.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
