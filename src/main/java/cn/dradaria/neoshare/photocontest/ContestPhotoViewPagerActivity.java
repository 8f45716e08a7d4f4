/*
 * Full-screen pager for a contest entry's photos, opened with a list of image paths, a start index
 * and an author name in the intent. Each page is a zoomable PhotoView loaded through the shared
 * image loader and scaled to screen width unless its aspect ratio is extreme. A row of dot
 * indicators, built only for two or more photos, follows the selected page via PageChangeListener.
 * Tapping a photo toggles the top header with slide animations, and the back icon or the name
 * closes the screen.
 */
package cn.dradaria.neoshare.photocontest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ImageLoaderProvider;
import cn.dradaria.neoshare.view.ProgressView;

import com.dradaria.photoview.listener.OnViewTapListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dradaria.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄影大赛图片预览Activity
 * 
 */
public class ContestPhotoViewPagerActivity extends BaseFragmentActivity
        implements View.OnClickListener, OnViewTapListener {

    /**
     * Top bar with back icon and name; shown and hidden by onViewTap and hideHeader.
     */
    private LinearLayout headerView;
    private TextView nameView;
    private ImageView backView;
    private ViewPager viewPager;

    private LinearLayout indicatorsRoot;

    /**
     * One dot per photo; stays null when there are fewer than two photos.
     */
    private ImageView[] indicators;

    /**
     * Start page from CurrentPageIndex, 0 when absent.
     */
    private int currentIndex;
    /**
     * Relative image paths from UrlList in page order; when null or empty no adapter is set and
     * the pager stays empty.
     */
    private ArrayList<String> urls;

    private String realName;
    private ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contestphoto_view_pager);
        Intent intent = getIntent();
        if (intent != null) {
            realName = intent.getStringExtra("RealName");
            currentIndex = intent.getIntExtra("CurrentPageIndex", 0);
            urls = intent.getStringArrayListExtra("UrlList");
        }

        nameView = (TextView) findViewById(R.id.contestphoto_pager_name);
        backView = (ImageView) findViewById(R.id.contestphoto_pager_back);
        // The back icon and the name both go to onClick, which finishes the activity.
        backView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        headerView = (LinearLayout) findViewById(R.id.view_pager_header);

        // indicators
        indicatorsRoot = (LinearLayout) findViewById(R.id.page_indicators_root);

        viewPager = (ViewPager) findViewById(R.id.contest_photos);
        // Gap between pages comes from the horizital_space dimension.
        viewPager
                .setPageMargin(getResources().getDimensionPixelSize(R.dimen.horizital_space));
        nameView.setText(realName);
        if (urls != null && urls.size() > 0) {
            PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(urls);
            PageChangeListener listener = new PageChangeListener();
            viewPager.setOnPageChangeListener(listener);
            viewPager.setAdapter(pagerAdapter);

            // 初始化指示器
            indicatorsRoot.removeAllViews();

            // A single photo gets no indicators.
            if (urls.size() > 1) {
                indicators = new ImageView[urls.size()];
                int size = urls.size();
                for (int i = 0; i < size; i++) {
                    indicators[i] = new ImageView(
                            ContestPhotoViewPagerActivity.this);
                    // Each dot is 20 x 20 px; the starting page's dot uses page_selected, the rest
                    // page_normal.
                    indicators[i].setLayoutParams(new ViewGroup.LayoutParams(20, 20));
                    indicators[i].setScaleType(ImageView.ScaleType.FIT_XY);
                    if (i == currentIndex) {
                        indicators[i]
                                .setBackgroundResource(R.drawable.page_selected);
                    } else {
                        indicators[i]
                                .setBackgroundResource(R.drawable.page_normal);
                    }
                    indicatorsRoot.addView(createIndicatorContainer(this, indicators[i]));
                }
            }
            // Opens on the photo that was tapped in the list.
            viewPager.setCurrentItem(currentIndex);
        }

    }

    // 为指示器包一层带左右内边距的容器
    private LinearLayout createIndicatorContainer(Context context, View view) {
        // Gives the dot a 20 x 20 px slot with weight 1 inside 4 px left and right padding, so
        // neighbouring dots sit 8 px apart.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20,
                1);
        layout.setPadding(4, 0, 4, 0);
        layout.addView(view, params);
        return layout;
    }

    /**
     * Moves the highlighted dot when the user settles on another page; scroll callbacks do
     * nothing.
     */
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int previousPosition) {

            // Reads indicators, which exist only when there were at least two photos.
            int count = ContestPhotoViewPagerActivity.this.indicators.length;
            for (int i = 0; i < count; i++) {
                // Each pass marks the dot at previousPosition selected and resets the others: with
                // 4 dots and previousPosition 2, dot 2 ends selected and dots 0, 1 and 3 normal.
                ContestPhotoViewPagerActivity.this.indicators[previousPosition]
                        .setBackgroundResource(R.drawable.page_selected);
                if (previousPosition != i) {
                    ContestPhotoViewPagerActivity.this.indicators[i]
                            .setBackgroundResource(R.drawable.page_normal);
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    /**
     * Builds each page's view when the pager asks for it and removes it when the pager drops it.
     */
    private final class PhotoPagerAdapter extends PagerAdapter {

        private List<String> photoUrls;

        public PhotoPagerAdapter(List<String> photoUrls) {
            super();
            this.photoUrls = photoUrls;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (photoUrls != null) {
                count = photoUrls.size();
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key is its own view, so identity comparison matches them.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so after a data change every existing page is
            // treated as gone and rebuilt.
            return -2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater
                    .inflate(R.layout.contestphoto_viewpager_item, null);
            final PhotoView imageView = (PhotoView) view
                    .findViewById(R.id.contestphoto_view_item);
            // A transparent drawable fills the view until the photo arrives.
            imageView.setImageDrawable(ContestPhotoViewPagerActivity.this
                    .getResources().getDrawable(R.drawable.transparent));
            // Taps on the photo go to onViewTap to toggle the header.
            imageView.setOnViewTapListener(ContestPhotoViewPagerActivity.this);
            final ProgressView progressView = (ProgressView) view
                    .findViewById(R.id.contestphoto_item_progressView);
            // Looks the path up in urls, the same list this adapter was built with.
            String url = urls.get(position);
            imageLoader.displayImage(ApiConfig.getImageUrl() + url, imageView,
                    AppUtils.getDisplayOptions(), new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                            progressView.setVisibility(View.GONE);
                            int width = arg2.getWidth();
                            int height = arg2.getHeight();
                            // Height over width: a 1000 x 1500 photo gives 1.5, inside the 0.33 to
                            // 3.0 band.
                            float sizeScale = (float) height / (float) width;
                            // 宽高比适中的图片按屏幕宽度缩放，过长或过宽的图片居中显示
                            if (sizeScale < 3.0f && sizeScale > 0.33) {

                                // One factor for both axes fits the photo to the screen width;
                                // that 1000 px wide photo on a 1080 px screen scales by 1.08.
                                float scaleWidth = (float) getResources()
                                        .getDisplayMetrics().widthPixels
                                        / (float) arg2.getWidth();
                                float scaleHeight = scaleWidth;

                                Matrix matrix = imageView.getImageMatrix();
                                matrix.setScale(scaleWidth, scaleHeight);
                                imageView.setImageMatrix(matrix);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT);
                                imageView.setLayoutParams(layoutParams);
                            } else {
                                // Photos outside the band, such as 300 x 1200 with ratio 4.0, are
                                // fitted inside the view on a black background instead.
                                imageView
                                        .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                imageView.setBackgroundColor(Color.BLACK);

                            }

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View arg0) {
                            // Cancelled or failed loads only hide the progress view; the page
                            // keeps its transparent placeholder.
                            progressView.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View arg0, FailReason failReason) {
                            progressView.setVisibility(View.GONE);

                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                    });

            // The view is added to the container and returned as the page key, which
            // isViewFromObject depends on.
            container.addView(view);
            return view;
        }

    }

    private final int MSG_HIDE_HEADER = 1;

    /**
     * Created on the main thread; MSG_HIDE_HEADER hides the header only if it is still on screen.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_HIDE_HEADER:
                if (headerView.isShown()) {
                    hideHeader();
                }
                break;
            default:
                break;
            }
        };
    };

    // 隐藏标题栏
    private void hideHeader() {
        // Visibility is set first so isShown() reports false at once; the slide-out still plays
        // because a view with a running animation is drawn.
        headerView.setVisibility(View.INVISIBLE);
        // Stops any slide still running before the new one starts.
        headerView.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_to_top);
        headerView.startAnimation(animation);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // A visible header is hidden, a hidden one slides back in.
        boolean showFlag = !headerView.isShown();
        if (showFlag) {
            // Drops any queued MSG_HIDE_HEADER so it cannot act right after this tap changes the
            // header.
            handler.removeMessages(MSG_HIDE_HEADER);
            headerView.setVisibility(View.VISIBLE);
            headerView.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_in_from_top);
            headerView.startAnimation(animation);
        } else {
            handler.removeMessages(MSG_HIDE_HEADER);
            hideHeader();
        }

    }

    @Override
    public void onClick(View arg0) {
        // The back icon and the author name both close the viewer.
        switch (arg0.getId()) {
        case R.id.contestphoto_pager_back:
        case R.id.contestphoto_pager_name:
            finish();
            break;
        }
    }

}
