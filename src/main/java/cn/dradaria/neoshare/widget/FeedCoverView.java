/*
 * Shows a feed cover image with optional overlay marks for video, GIF and VR. Each constructor
 * inflates a fixed layout into this view and keeps its child views; setState switches the overlays
 * for a state code and loads the cover URL through the shared image loader.
 */
package cn.dradaria.neoshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

public class FeedCoverView extends RelativeLayout {

    /**
     * Children are looked up once in initViews; every later call relies on a constructor having
     * run it.
     */
    private ImageView coverImage;
    private ImageView gifImage;
    private TextView vrText;
    private ImageView videoImage;
    private FrameLayout videoRoot;

    public FeedCoverView(Context context) {
        super(context);
        initViews(context);
    }

    public FeedCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FeedCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates with this as the parent, so the children attach here and rootView is this
        // layout.
        View rootView = inflate(context, R.layout.layout_feed_cover_view, this);
        coverImage = (ImageView) rootView.findViewById(R.id.iv_root);
        gifImage = (ImageView) rootView.findViewById(R.id.iv_gif);
        vrText = (TextView) rootView.findViewById(R.id.tv_vr);
        videoImage = (ImageView) rootView.findViewById(R.id.iv_video);
        videoRoot = (FrameLayout) rootView.findViewById(R.id.video_root);
    }

    /**
     * Loads only the image, leaving the overlay visibilities as they were.
     */
    public void setImageUrl(String url) {
        ImageLoader.INSTANCE.displayImage(getContext(), coverImage, url, ImageOptions.defaultOptions(), null);
    }

    /**
     * @param state 1:没有任何标记 2:有播放标记 3:有GIF标记 4:有VR标记 5:有播放和VR标记
     */
    public void setState(String url, int state) {
        // Each case sets all three overlays, so no earlier state leaks through; a code outside 1
        // to 5 leaves them unchanged. The play mark is the videoRoot container; videoImage is
        // never toggled here.
        switch (state) {
            case 1:
                videoRoot.setVisibility(View.GONE);
                gifImage.setVisibility(View.GONE);
                vrText.setVisibility(View.GONE);
                break;
            case 2:
                gifImage.setVisibility(View.GONE);
                vrText.setVisibility(View.GONE);
                videoRoot.setVisibility(View.VISIBLE);
                break;
            case 3:
                gifImage.setVisibility(View.VISIBLE);
                vrText.setVisibility(View.GONE);
                videoRoot.setVisibility(View.GONE);
                break;
            case 4:
                vrText.setVisibility(View.VISIBLE);
                gifImage.setVisibility(View.GONE);
                videoRoot.setVisibility(View.GONE);
                break;
            case 5:
                videoRoot.setVisibility(View.VISIBLE);
                vrText.setVisibility(View.VISIBLE);
                gifImage.setVisibility(View.GONE);
                break;
        }
        // Runs for every state, including unknown codes, with default options and no callback.
        ImageLoader.INSTANCE.displayImage(getContext(), coverImage, url, ImageOptions.defaultOptions(), null);
    }
}
