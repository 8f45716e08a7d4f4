/*
 * A ViewPager adapter that shows one Attachment per page. URLs ending in ".gif" play in a
 * GifMovieView, and other URLs load into a zoomable PhotoView. For still images the loading
 * indicator follows the image loader's callbacks, and for gifs it is handed to the gif view. Taps
 * on the PhotoView go to an optional PageTapListener. Each page's key is its inflated view, which
 * instantiateItem adds to the container and destroyItem removes.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.GifMovieView;
import cn.dradaria.neoshare.view.LoadingView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.dradaria.photoview.PhotoView;
import com.dradaria.photoview.listener.OnViewTapListener;

import java.util.List;

/**
 * 多选页面ViewpagerAdapter
 */

public class FeedbackMultiSelectionPagerAdapter extends PagerAdapter{
    private Context context;
    /**
     * The list is held by reference and getCount reads its size on each call, so changes its owner
     * makes appear once notifyDataSetChanged runs.
     */
    private List<Attachment> attachments;
    private PageTapListener listener;

    public interface PageTapListener{
        void onTap();
    }

    public FeedbackMultiSelectionPagerAdapter(Context context, List<Attachment> attachments, PageTapListener listener) {
        this.context = context;
        this.attachments = attachments;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale, so notifyDataSetChanged destroys and re-creates
        // all pages instead of keeping the old ones.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a page matches only its own
        // view.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = LayoutInflater.from(context).inflate(R.layout.upload_viewpager_item, null);
        View showArea = v.findViewById(R.id.show_area);
        GifMovieView gifMovieView = (GifMovieView) v.findViewById(R.id.gifView);
        PhotoView iv = (PhotoView) v.findViewById(R.id.photoview);
        final LoadingView loadingView = (LoadingView) v.findViewById(R.id.loadingview);
        // Each page starts in the still-image layout; the gif branch below swaps the visibility.
        gifMovieView.setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);
        iv.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float v, float v1) {
                if (listener != null){
                    listener.onTap();
                }
            }
        });
        // Clicks on the show area are only recorded with CrashTrail.
        showArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedbackMultiSelectionPagerAdapter.class);
            }
        });
        // An out-of-range position still adds a page, just with no media loaded.
        if (attachments.size() > 0 && position < attachments.size()){
            String mediaUrl = attachments.get(position).getUrl();
            // The suffix test is case sensitive, so a ".GIF" URL takes the still-image path.
            if (mediaUrl.endsWith(".gif")) {
                gifMovieView.setVisibility(View.VISIBLE);
                iv.setVisibility(View.GONE);
                gifMovieView.setLoadingView(loadingView);
                gifMovieView.setGifFile(mediaUrl);
            } else {
                // Shows the spinner at start, hides it when the image is ready, and switches to
                // the failure view on error.
                LoadCallback callback = new LoadCallback(){
                    @Override
                    public void onStart2() {
                        loadingView.showLoading();
                    }

                    @Override
                    public void onResourceReady(Object drawable) {
                        loadingView.hideLoading();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        loadingView.showFailed();
                    }
                };
                ImageLoader.INSTANCE.displayImage(context,
                        iv, mediaUrl, ImageOptions.plainOptions(null), callback);
            }
        }
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


}
