/*
 * Builds one full-screen page per ImageItem for the two preview activities. Paths ending in .gif
 * go to a GifMovieView together with the page's LoadingView. Other files load into a zoomable
 * PhotoView through the image loader, whose callbacks tell the LoadingView when loading completes,
 * fails or is cancelled. Each page view serves as its own pager key, and every page is treated as
 * changed on notifyDataSetChanged.
 */
package cn.dradaria.neoshare.profile.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.GifMovieView;
import cn.dradaria.neoshare.view.LoadingView;

import com.dradaria.photoview.PhotoView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class FeedbackMultiSelectionPagerAdapter extends PagerAdapter {
    /**
     * Stored by reference, so later changes the host makes to the list show up in getCount.
     * FeedbackImagePreviewDeleteActivity relies on this when it deletes.
     */
    private List<ImageItem> images;
    private Context context;
    private OnPhotoTapListener listener;

    public interface OnPhotoTapListener {
        void onPhotoTap();
    }

    public FeedbackMultiSelectionPagerAdapter(Context context, List<ImageItem> images, OnPhotoTapListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    /**
     * Returning POSITION_NONE makes ViewPager destroy and recreate every page on
     * notifyDataSetChanged, so each visible page is inflated and loaded again.
     */
    @Override
    public int getItemPosition(Object object) {
        // 这样notifyDataSetChanged后才能更新
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a view matches only its own
        // object.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with a null parent, so layout params from the XML root are not applied; the
        // view is attached once, by addView at the end.
        View childView = LayoutInflater.from(context).inflate(R.layout.upload_viewpager_item, null);
        View showArea = childView.findViewById(R.id.show_area);
        final GifMovieView gifView = (GifMovieView) childView.findViewById(R.id.gifView);
        PhotoView photoView = (PhotoView) childView.findViewById(R.id.photoview);
        final LoadingView loadingView = (LoadingView) childView.findViewById(R.id.loadingview);
        // PhotoView is the default, and only .gif paths swap the two visibilities.
        gifView.setVisibility(View.GONE);
        photoView.setVisibility(View.VISIBLE);
        // Forwards to the host's OnPhotoTapListener when one was given; the multi-selection screen
        // uses it to slide its bars.
        photoView.setOnViewTapListener(new com.dradaria.photoview.b_2.e() {
            @Override
            public void a() {
                if (listener != null) {
                    listener.onPhotoTap();
                }
            }
        });
        // Setting a click listener, even an empty one, makes showArea clickable, so it consumes
        // clicks that land on it.
        showArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        if (images.size() > 0) {
            if (position < images.size()) {
                ImageItem curImage = images.get(position);
                final String path = curImage.getPath();
                // The test is case-sensitive, so a file ending in .GIF goes through the image
                // loader as a still image.
                if (path.endsWith(".gif")) {
                    gifView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                    gifView.setLoadingView(loadingView);
                    gifView.setMoviePath(path);
                } else {
                    ImageLoaderHolder.getImageLoader().displayImage("file://" + path, photoView,
                            CommonUtils.getPreviewDisplayOptions(), new SimpleImageLoadingListener() {

                        // Left empty, so the LoadingView keeps its layout state until one of the
                        // later callbacks changes it.
                        @Override
                        public void onLoadingStarted(View view) {

                        }

                        @Override
                        public void onLoadingComplete(String paramString, View view, Bitmap paramBitmap) {
                            loadingView.loadComplete();
                        }

                        @Override
                        public void onLoadingFailed(View paramView, FailReason paramFailReason) {
                            loadingView.loadFailed();
                        }

                        @Override
                        public void onLoadingCancelled() {
                            loadingView.stopLoading();
                        }
                    });
                }
            }
        }
        // The same view is added and returned; destroyItem casts that key back to a View to remove
        // it.
        container.addView(childView);
        return childView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
