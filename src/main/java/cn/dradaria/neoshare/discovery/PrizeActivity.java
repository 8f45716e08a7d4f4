/*
 * Shows a contest's winning photos, fetched from ContestService for the action ID passed in the
 * intent. requestPrizes sends the request; requestCallback parses the reply and posts the result
 * to PrizeHandler, which clears the container and builds a gold card, a silver card and a bronze
 * card for the first three prizes and puts the rest in a grid. Each card has its feed ID as its
 * tag, and onClick opens FeedDetailActivity with that ID. A pull on the scroll view repeats the
 * same request.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ImageLoaderProvider;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedCallbackAdapter;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.request.PrizeListResult;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.PrizeListResponse;
import cn.dradaria.neoshare.view.MyGridView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own clicks: the back button finishes, and any other view it is set on must carry a
 * String feed ID as its tag.
 */
public class PrizeActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * The handler.
     *
     */
    private final class PrizeHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // The start message, value 0, has no case here and falls to default, so it does
            // nothing.
            switch (msg.what) {
            case HANDLER_ON_REQUEST_SUCCESS:
                refreshView.onRefreshComplete();
                // Null when the request failed, since onError sends this same message with no
                // object.
                PrizeListResult result = (PrizeListResult) msg.obj;
                if (result != null) {
                    List<PrizePhoto> prizes = (List<PrizePhoto>) result.getPrizes();
                    if (prizes != null && prizes.size() > 0) {
                        // Old cards are removed only when a non-empty list arrives; after a
                        // failure or an empty reply the previous cards stay on screen.
                        container.removeAllViews();
                        int size = prizes.size();
                        Log.e("jhf", "stop prize size: " + size);

                        // The list of prizes past third place is emptied only when more than three
                        // prizes arrive under the default request type, which requestPrizes always
                        // sets.
                        if (requestType.equals(defaultRequestType) && size > 3) {
                            otherPrizes.clear();
                        }

                        // Rank follows list order. With 5 prizes, index 0 becomes the gold card, 1
                        // the silver card, 2 the bronze panel in the same layout, and indexes 3
                        // and 4 go to the grid.
                        for (int i = 0; i < size; i ++) {
                            PrizePhoto prize = prizes.get(i);
                            if (i == 0) {
                                // The layout is inflated with the container as parent for its
                                // layout params but not attached (false), so it is added in the
                                // next step.
                                goldView = (LinearLayout) inflater.inflate(R.layout.gold_prize, container, false);
                                container.addView(goldView);
                                ImageView goldPhoto = (ImageView) goldView.findViewById(R.id.gold_photo);
                                goldPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageLoader.displayImage(prize.getImagePath(), goldPhoto, AppUtils.getImageOptions(), null);
                                TextView authorNickName = (TextView) goldView.findViewById(R.id.gold_author_nick_name);
                                authorNickName.setText(prize.getAuthorNickName());
                                TextView description = (TextView) goldView.findViewById(R.id.gold_prize_photo_desc);
                                description.setText(prize.getDescription());
                                goldView.setOnClickListener(PrizeActivity.this);
                                // The tag carries the feed ID that onClick reads to open the
                                // photo's detail screen.
                                goldView.setTag(prize.getFeedId());

                            } else if (i == 1) {
                                silverBronzeView = (LinearLayout) inflater.inflate(R.layout.silver_bronze_layout, container, false);
                                container.addView(silverBronzeView);
                                FrameLayout silverView = (FrameLayout) silverBronzeView.findViewById(R.id.silver_root);
                                ImageView silverPhoto = (ImageView) silverView.findViewById(R.id.silver_photo);
                                // The silver and bronze photos are given a minimum width of the
                                // screen width in pixels minus 10.
                                silverPhoto.setMinimumWidth(getResources().getDisplayMetrics().widthPixels - 10);
                                silverPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageLoader.displayImage(prize.getImagePath(), silverPhoto, AppUtils.getImageOptions(), null);
                                TextView authorNickName = (TextView) silverView.findViewById(R.id.silver_author_nick_name);
                                authorNickName.setText(prize.getAuthorNickName());
                                TextView description = (TextView) silverView.findViewById(R.id.silver_prize_photo_desc);
                                description.setText(prize.getDescription());
                                silverView.setOnClickListener(PrizeActivity.this);
                                silverView.setTag(prize.getFeedId());

                            } else if (i == 2) {
                                // The bronze panel sits inside the layout inflated for index 1, so
                                // it is filled only once that layout exists; it starts hidden and
                                // is made visible here.
                                if (silverBronzeView != null) {
                                    FrameLayout bronzeView = (FrameLayout) silverBronzeView.findViewById(R.id.bronze_root);
                                    bronzeView.setVisibility(View.VISIBLE);
                                    ImageView bronzePhoto = (ImageView) bronzeView.findViewById(R.id.bronze_photo);
                                    bronzePhoto.setMinimumWidth(getResources().getDisplayMetrics().widthPixels - 10);
                                    bronzePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imageLoader.displayImage(prize.getImagePath(), bronzePhoto, AppUtils.getImageOptions(), null);
                                    TextView authorNickName = (TextView) bronzeView.findViewById(R.id.bronze_author_nick_name);
                                    authorNickName.setText(prize.getAuthorNickName());
                                    TextView description = (TextView) bronzeView.findViewById(R.id.bronze_prize_photo_desc);
                                    description.setText(prize.getDescription());
                                    bronzeView.setOnClickListener(PrizeActivity.this);
                                    bronzeView.setTag(prize.getFeedId());
                                }
                            } else {
                                otherPrizes.add(prize);
                            }
                        }

                        // The grid is built only when there are prizes past third place, with a
                        // new adapter over the shared otherPrizes list.
                        if (otherPrizes.size() > 0) {
                            otherPrizeGrid = (MyGridView) inflater.inflate(R.layout.other_prize, container, false);
                            gridAdapter = new PrizeGridAdapter(PrizeActivity.this, otherPrizes);
                            otherPrizeGrid.setAdapter(gridAdapter);
                            container.addView(otherPrizeGrid);
                        }
                    }

                }

                // The hint shows only when the container ends up with no child views, for example
                // after a failure before any prizes were loaded.
                if (container.getChildCount() == 0) {
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    hintView.setVisibility(View.GONE);
                }

                break;

            default:
                break;
            }
        }
    }

    /**
     * The prize service.
     */
    private ContestService prizeService;

    /**
     * The prize handler.
     */
    private PrizeHandler handler;

    /**
     * The action id.
     */
    private String actionId;

    /**
     * The Constant HANDLER_ON_START_REQUEST.
     */
    private static final int HANDLER_ON_START_REQUEST = 0;

    /**
     * The Constant HANDLER_ON_REQUEST_SUCCESS.
     */
    private static final int HANDLER_ON_REQUEST_SUCCESS = 1;

    /**
     * The inflater.
     */
    private LayoutInflater inflater;

    /**
     * The back button.
     */
    private ImageView backButton;

    /**
     * The default request type.
     */
    private final String defaultRequestType = "requestNew";

    /**
     * The request type.
     */
    private String requestType = defaultRequestType;

    /**
     * The hint view.
     */
    private TextView hintView;

    /**
     * The result container.
     */
    private LinearLayout container;

    /**
     * The refresh view.
     */
    private PullToRefreshScrollView refreshView;

    /**
     * The gold view.
     */
    private LinearLayout goldView = null;

    /**
     * The silver and bronze.
     */
    private LinearLayout silverBronzeView = null;

    /**
     * The other prize grid.
     */
    private MyGridView otherPrizeGrid = null;

    /**
     * The gridAdapter.
     */
    private PrizeGridAdapter gridAdapter;

    /**
     * The other prizes.
     */
    private List<Feed> otherPrizes = new ArrayList<>();

    protected ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();

    /**
     * The request callback.
     */
    private RequestCallback requestCallback = new FeedCallbackAdapter() {

        @Override
        public void onStart(final String tag) {
            // Sends message 0, which PrizeHandler ignores.
            handler.sendEmptyMessage(HANDLER_ON_START_REQUEST);
        }

        @Override
        public void onSuccess(final String response, final String tag) {
            PrizeListResponse prizeResponse = new PrizeListResponse();
            prizeResponse.parse(response);

            // May be null; the handler checks this before reading the prizes.
            PrizeListResult result = prizeResponse.getResult();

            Message msg = handler.obtainMessage();
            msg.what = HANDLER_ON_REQUEST_SUCCESS;
            msg.obj = result;
            msg.sendToTarget();
        }

        @Override
        public void onError(final ServiceError error, final String tag) {
            // A failure reuses the success message with no result, so the handler only stops the
            // refresh and updates the hint.
            handler.sendEmptyMessage(HANDLER_ON_REQUEST_SUCCESS);
        }
    };

    private PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh() {
            // A pull runs the same request as the first load.
            requestPrizes();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.prize_layout);
        actionId = this.getIntent().getStringExtra("action_id");

        inflater = this.getLayoutInflater();
        // The handler is created on the main thread here, so results posted from the callback are
        // handled on the UI thread.
        handler = new PrizeHandler();
        prizeService = ContestService.INSTANCE;

        initTitleBar();
        setActionBarTitle(R.string.awards_photo);
        container = (LinearLayout) findViewById(R.id.prize_root);
        hintView = (TextView) findViewById(R.id.prize_selection_hint);
        refreshView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_scrollview);
        // Pull to refresh works only from the top of the scroll view.
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshView.setOnRefreshListener(refreshListener);

        backButton = (ImageView) this.findViewById(R.id.prize_back);
        backButton.setOnClickListener(this);

        requestPrizes();
    }

    /**
     * Request prizes.
     */
    private void requestPrizes() {
        requestType = defaultRequestType;
        // The request is sent with the logged-in user ID from LoginHelper, the action ID and the
        // request type.
        String uuid = LoginHelper.getUserId(XApplication.getContext());
        prizeService.requestPrizeList(uuid, actionId, requestType,
                requestCallback);
    }

    @Override
    public void onClick(View view) {
      // The back button is the only view with this ID; every other clicked view is a prize card.
      if (view.getId() == R.id.prize_back) {
        finish();
      } else {
        // The tag set in the handler is the prize's feed ID, and it goes to FeedDetailActivity as
        // the "feed_id" extra.
        String feedId = (String) view.getTag();
        Intent intent = new Intent();
        // Starts the detail screen with the new-task flag set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(PrizeActivity.this, FeedDetailActivity.class);
        intent.putExtra("feed_id", feedId);
        startActivity(intent);
      }
    }
}
