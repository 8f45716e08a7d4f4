/*
 * Full-screen, swipeable viewer for a list of award photo URLs handed over in the launching
 * Intent. onCreate wires a ViewPager to an adapter and a page-change listener, then refreshData
 * reads the "award_urls" list and the starting "photo_index", refreshes the adapter and jumps to
 * that page. Pages are built on demand by createPageView, which starts an asynchronous image load
 * into a PhotoView and toggles that page's spinner from the load callback. currentIndex is shared
 * by refreshData and the listener and drives the "n/total" caption.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.LoadingView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.photoview.PhotoView;

import java.util.List;

@Instrumented
public class ActiveTopicAwardPhotoViewActivity extends AbstractActivity {
    private ViewPager pager;
    private TextView indexText;
    /**
     * URLs shown one per page; null until refreshData reads the intent, and the adapter reports
     * zero pages while it is null.
     */
    private List<String> awardUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState, false);
        setStatusBarColor(XApplication.getXResource().getColor(R.color.black));
        setContentView(R.layout.activity_award_photo_view_detail);
        indexText = (TextView) findViewById(R.id.photo_index);
        pager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter must exist before refreshData runs, because refreshData calls
        // notifyDataSetChanged on it.
        pagerAdapter = new AwardPagerAdapter();
        final ViewPager.OnPageChangeListener listener = new PageChangeListener();
        pager.addOnPageChangeListener(listener);
        pager.setAdapter(pagerAdapter);
        refreshData();

        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * Rereads the list and start index from the launch intent on every call, with photo_index
     * defaulting to 0. The adapter is notified before setCurrentItem so the pager knows the new
     * page count when it jumps.
     */
    public void refreshData() {
        final Intent intent = this.getIntent();
        awardUrls = intent.getStringArrayListExtra("award_urls");
        currentIndex = intent.getIntExtra("photo_index", 0);
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(currentIndex);
        updateIndexText();
    }

    /**
     * Zero-based page on screen; written by refreshData and onPageSelected, read by
     * updateIndexText.
     */
    private int currentIndex;
    private PagerAdapter pagerAdapter;

    /**
     * Builds one page from the item layout. The load is started only when index is below the list
     * size; otherwise the page stays empty. The holder is kept as the view's tag.
     */
    private View createPageView(final int index) {
        final View view = LayoutInflater.from(this).inflate(
                R.layout.award_viewpager_item, null);
        final PhotoPageHolder holder = new PhotoPageHolder();
        holder.photoView = (PhotoView) view.findViewById(R.id.photoview_item);
        holder.loadingView = (LoadingView) view.findViewById(R.id.loading);

        if (awardUrls != null && index <= awardUrls.size() - 1) {
            // The spinner is shown when loading starts unless already visible, and hidden on both
            // success and failure, so a failed load does not leave it spinning.
            final LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {
                @Override
                public void onStart2() {
                    if (!holder.loadingView.isLoading()) {
                        holder.loadingView.showLoading();
                    }
                }

                @Override
                public void onResourceReady(Bitmap bitmap) {
                    holder.loadingView.hideLoading();
                }

                @Override
                public void onFailure(Exception e) {
                    holder.loadingView.hideLoading();
                }
            };
            ImageLoader.INSTANCE.displayImage(this, holder.photoView, awardUrls.get(index), ImageOptions.plainOptions(null), callback);
        }

        view.setTag(holder);
        return view;
    }

    /**
     * Shows a one-based position over the total: currentIndex 2 with 5 URLs gives "3/5". It reads
     * awardUrls.size(), so it expects refreshData to have loaded the list first.
     */
    private void updateIndexText() {
        indexText.setText((currentIndex + 1) + "/" + awardUrls.size());
    }

    /**
     * Each page object is its own View, so isViewFromObject compares for equality and destroyItem
     * removes that same view. Pages are inflated fresh on every instantiateItem, with no reuse.
     */
    private class AwardPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return awardUrls == null ? 0 : awardUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view = createPageView(position);
            container.addView(view);
            view.setId(position);
            return view;
        }
    }

    class PhotoPageHolder {
        public PhotoView photoView;
        public LoadingView loadingView;
    }

    @Instrumented
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Keeps currentIndex and the caption in step with swipes.
         */
        @Override
        public void onPageSelected(int position) {
            CrashTrail.getInstance().onPageSelectedEnter(position, ActiveTopicAwardPhotoViewActivity.class);
            currentIndex = position;
            updateIndexText();
        }

    }

    /**
     * The lifecycle overrides below only add ActivityInfo trace calls. Start and resume traces
     * bracket the superclass call, pause is reported before it, and finish and stop after it.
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
}
