/*
 * Builds the pages of a ViewPager that shows a list of photos, inflating one page per position.
 * For a GIF photo, the page hides the still image view, shows the animated view and points it at
 * the photo's URL and the page's loading indicator. A tap anywhere on a page is logged through
 * CrashTrail and then forwarded to the optional click listener. instantiateItem adds each page to
 * the container and returns the page view itself as its key, which destroyItem removes and
 * isViewFromObject compares.
 */
package cn.dradaria.neoshare.share.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.view.GifMovieView;
import cn.dradaria.neoshare.view.LoadingView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.dradaria.photoview.PhotoView;

import java.util.List;

public class GifGalleryPagerAdapter extends PagerAdapter {
    private Context context;
    private List<Photo> photos;
    private OnPageClickListener listener;

    public GifGalleryPagerAdapter(Context context, List<Photo> photos) {
        this.context = context;
        this.photos = photos;
    }

    public void setListener(OnPageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager only requests positions below getCount, and a null list gives a count of 0, so
        // no page is requested for it.
        Photo photo = photos.get(position);
        // The layout is inflated with no parent, so the container's layout params are not applied
        // at inflation; the view is attached by the addView call below.
        View view = LayoutInflater.from(context).inflate(R.layout.upload_viewpager_item, null);
        GifMovieView gifView = (GifMovieView) view.findViewById(R.id.gifView);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.photoview);
        LoadingView loadingView = (LoadingView) view.findViewById(R.id.loadingview);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, GifGalleryPagerAdapter.class);
                // The field is read at tap time, so a listener set after pages already exist still
                // receives clicks.
                if (listener != null) {
                    listener.onPageClick();
                }
            }
        });

        // For a non-GIF photo nothing is changed: both views keep the visibility the layout gives
        // them, and nothing is loaded into the PhotoView here.
        if (photo.isGif()) {
            photoView.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            gifView.setLoadingView(loadingView);
            gifView.setGifFile(photo.getUrl());
        }
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view, so a page matches only the object
        // that was created for it.
        return view == null ? object == null : view.equals(object);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public interface OnPageClickListener {
        void onPageClick();
    }
}
