/*
 * Builds the header of the discovery feed: a banner, a category grid, an album recommendation
 * strip and two tabs that switch between the recommended and fine-selection feeds. The constructor
 * inflates the layout into this view, gives the banner and grid the hosting Activity, and styles
 * the recommend tab as selected. Tab clicks go through tabClickListener, which restyles both tabs
 * via updateTabStyle and then reports the choice to the OnTabClickListener if one is set. The host
 * drives data loading, banner auto-play and category refresh through the public methods.
 */
package cn.dradaria.neoshare.discovery.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.AlbumType;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class DiscoveryHeadView extends LinearLayout {

    private NeoBannerView mBanner;
    private DisHotCategoryView mGridView;
    private Activity mActivity;
    private View recommendFeedTitleView;
    private AlbumRecommendView albumRecommendView;
    private TextView recommendTab;
    private TextView fineSelectionTab;
    private Drawable tabIndicator;
    private OnTabClickListener tabListener;

    private OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            CrashTrail.getInstance().onClickEventEnter(view, DiscoveryHeadView.class);
            switch (view.getId()) {
                case R.id.tv_recommend:
                    selectRecommendTab();
                    break;
                case R.id.tv_fine_selection:
                    selectFineSelectionTab();
                    break;
            }
        }
    };

    /**
     * The view is built on the application context, but the context argument itself must be an
     * Activity or the cast throws ClassCastException; the Activity is kept for the banner and the
     * category grid.
     */
    public DiscoveryHeadView(Context context) {
        super(context.getApplicationContext());
        mActivity = (Activity) context;
        initViews();
    }

    public void setTabClickListener(OnTabClickListener tabClickListener) {
        this.tabListener = tabClickListener;
    }

    private void initViews() {
        inflate(getContext(), R.layout.discovery_hot_headview, this);

        // StaggeredGridLayoutManager params at full device width let the header sit as an item in
        // a RecyclerView that uses a staggered grid.
        setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(XApplication.getDeviceWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        recommendFeedTitleView = findViewById(R.id.recommend_feed_title);

        mBanner = (NeoBannerView) findViewById(R.id.neo_banner);
        mBanner.setActivity(mActivity);

        mGridView = (DisHotCategoryView) findViewById(R.id.dis_hot_category);
        mGridView.setActivity(mActivity);

        albumRecommendView = (AlbumRecommendView) findViewById(R.id.discovery_album_recommend);

        recommendTab = (TextView) findViewById(R.id.tv_recommend);
        recommendTab.setOnClickListener(tabClickListener);


        fineSelectionTab = (TextView) findViewById(R.id.tv_fine_selection);
        fineSelectionTab.setOnClickListener(tabClickListener);

        // The header starts with the recommend tab highlighted but does not notify tabListener,
        // which is not set yet at this point.
        updateTabStyle(R.id.tv_recommend);
    }

    public void setRecommendFeedTitleVisible(boolean flag) {
        if(recommendFeedTitleView != null) {
            recommendFeedTitleView.setVisibility(flag ? View.VISIBLE:View.GONE);
        }
    }

    /**
     * Delegates fetching to the banner and the category grid; the header holds none of that data
     * itself.
     */
    public void loadData() {
        mBanner.getData();
        mGridView.getThirdMallConfig();
    }

    /**
     * Pausing stops the banner's auto-play and resuming starts it again.
     */
    public void pauseBanner() {
        if (mBanner != null) {
            mBanner.stopAutoPlay();
        }
    }

    public void resumeBanner() {
        if (mBanner != null) {
            mBanner.startAutoPlay();
        }
    }

    public void setAlbumRecommendData(List<AlbumType> list) {
        albumRecommendView.setAlbumTypes(list);
    }

    public void refreshCategory() {
        mGridView.updateItemWidths();
    }

    /**
     * Creates the shared indicator once. setCompoundDrawables draws a drawable at its own bounds,
     * so the 30 by 6 setBounds call is needed or the indicator would have zero size. The selected
     * tab gets the larger dimen_60 text and the indicator, the other gets dimen_54 with its
     * drawables cleared, and an unknown id changes nothing.
     */
    private void updateTabStyle(int tabId) {
        if (tabIndicator == null) {
            tabIndicator = ContextCompat.getDrawable(getContext(), R.drawable.recommend_tab_selected);
            int width = getResources().getDimensionPixelSize(R.dimen.dimen_30);
            int height = getResources().getDimensionPixelSize(R.dimen.dimen_6);
            tabIndicator.setBounds(0, 0, width, height);
        }

        switch (tabId) {
            case R.id.tv_recommend:
                recommendTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_60));
                recommendTab.setCompoundDrawables(null, null, null, tabIndicator);
                fineSelectionTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_54));
                fineSelectionTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case R.id.tv_fine_selection:
                recommendTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_54));
                recommendTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                fineSelectionTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_60));
                fineSelectionTab.setCompoundDrawables(null, null, null, tabIndicator);
                break;
        }
    }

    /**
     * Restyles before notifying, so the listener runs with the new tab already highlighted;
     * clicking the tab that is already selected still notifies.
     */
    private void selectRecommendTab() {
        updateTabStyle(R.id.tv_recommend);
        if (tabListener != null) {
            tabListener.onRecommendSelected();
        }
    }

    private void selectFineSelectionTab() {
        updateTabStyle(R.id.tv_fine_selection);
        if (tabListener != null) {
            tabListener.onFineSelected();
        }
    }

    /**
     * Callback for tab changes; only one of the two methods runs per click, matching the tab that
     * was clicked.
     */
    public interface OnTabClickListener {
        void onRecommendSelected();

        void onFineSelected();
    }
}
