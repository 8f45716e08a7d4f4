package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

/**
 * One picture of a grid: the thumbnail, with small marks in its corners for what it is (GIF,
 * video, panorama, forwarded, anonymous), an award, a pin to the top and the authorize check.
 * Cells are recycled, so {@link #reset()} takes every mark away.
 */
public class GridItemView extends FrameLayout {

    private final ImageView thumbnail;
    private final TextView typeMark;
    public final TextView awardFlagView;
    public final TextView awardTag;
    public final TextView awardView;
    private final ImageView toTopView;
    private final TextView authorizeView;
    private final View titleLayout;

    public GridItemView(Context context) {
        this(context, null);
    }

    public GridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setBackgroundColor(Color.LTGRAY);
        addView(thumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        typeMark = mark(Gravity.BOTTOM | Gravity.RIGHT, Color.argb(0x99, 0, 0, 0));
        awardFlagView = mark(Gravity.TOP | Gravity.LEFT, Color.rgb(0xf5, 0xa6, 0x23));
        awardFlagView.setText("\u2605");
        awardTag = awardFlagView;
        awardView = awardFlagView;
        toTopView = new ImageView(context);
        toTopView.setImageResource(R.drawable.home_to_top);
        addView(toTopView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        authorizeView = mark(Gravity.BOTTOM | Gravity.LEFT, Color.rgb(0x2e, 0x7d, 0x32));
        authorizeView.setText("\u2713");
        titleLayout = mark(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Color.argb(0x66, 0, 0, 0));
        reset();
    }

    private TextView mark(int gravity, int background) {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        view.setTextSize(10);
        view.setBackgroundColor(background);
        int padding = (int) (3 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, 0, padding, 0);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    public ImageView getImageView() {
        return thumbnail;
    }

    public ImageView getToTopView() {
        return toTopView;
    }

    public View getAuthorizeView() {
        return authorizeView;
    }

    /** Takes every mark away, for a recycled cell. */
    public void reset() {
        typeMark.setVisibility(GONE);
        awardFlagView.setVisibility(GONE);
        toTopView.setVisibility(GONE);
        authorizeView.setVisibility(GONE);
        titleLayout.setVisibility(GONE);
    }

    public void clear() {
        reset();
        thumbnail.setImageDrawable(null);
    }

    public void resetState() {
        reset();
    }

    public void resetFlagViews() {
        reset();
    }

    public void hideFlagViews() {
        reset();
    }

    public void hideView() {
        reset();
    }

    public void hideTitleLayout() {
        titleLayout.setVisibility(GONE);
    }

    /** An empty cell: no picture and no marks. */
    public void showEmpty() {
        clear();
    }

    /** The cells of a combined row: square corners, no placeholder colour. */
    public void initCombineStyle() {
        thumbnail.setBackgroundColor(Color.TRANSPARENT);
        reset();
    }

    private void showType(String text) {
        typeMark.setText(text);
        typeMark.setVisibility(VISIBLE);
    }

    public void setGifView(boolean gif) {
        if (gif) {
            showType("GIF");
        } else if ("GIF".contentEquals(typeMark.getText())) {
            typeMark.setVisibility(GONE);
        }
    }

    public void showGifIcon() {
        showType("GIF");
    }

    public void showVideoIcon() {
        showType("\u25B6");
    }

    public void showVideoBadge() {
        showVideoIcon();
    }

    /** The mark of the second kind of post, a video. */
    public void showTypeIcon() {
        showVideoIcon();
    }

    public void setVideoView(int mediaId) {
        showVideoIcon();
    }

    public void setPanoView(int mediaId) {
        showType("\u25B6 360\u00B0");
    }

    public void showPanoIcon() {
        showType("360\u00B0");
    }

    public void showPanoFlag() {
        showPanoIcon();
    }

    public void showPanoTag() {
        showPanoIcon();
    }

    public void showPanoMark() {
        showPanoIcon();
    }

    public void showPanoramaFlag() {
        showPanoIcon();
    }

    public void setPanoImage() {
        showPanoIcon();
    }

    public void showForwardMark() {
        showType("\u21AA");
    }

    public void showAnonymous() {
        showType("?");
    }

    /** Shows the post: its thumbnail at the cell's size, with its GIF, video or panorama mark. */
    public void bindPost(SimplePost post) {
        reset();
        ViewGroup.LayoutParams params = getLayoutParams();
        int width = params != null && params.width > 0 ? params.width : getResources().getDisplayMetrics().widthPixels / 3;
        int height = params != null && params.height > 0 ? params.height : width;
        ImageLoader.INSTANCE.displayImage(getContext(), thumbnail, post.getThumbnailUrl(width),
                ImageOptions.sizedOptions(width, height), null);
        if (post.isVideo()) {
            if (post.isPanorama()) {
                setPanoView(post.getMediaId());
            } else {
                setVideoView(post.getMediaId());
            }
        } else {
            setGifView(post.isGif());
            if (post.isPanorama()) {
                showPanoIcon();
            }
        }
    }

    public void setAwardFlag(boolean award) {
        awardFlagView.setVisibility(award ? VISIBLE : GONE);
    }

    public void setToTopView(boolean top) {
        toTopView.setVisibility(top ? VISIBLE : GONE);
    }

    public void setAuthorizeMode(boolean authorize) {
        authorizeView.setVisibility(authorize ? VISIBLE : GONE);
    }

    /** A post without a picture: its text over the cell. */
    public void showContent(String content) {
        ((TextView) titleLayout).setText(content);
        titleLayout.setVisibility(VISIBLE);
    }

    /** A forwarded post without a picture: its text over the cell, with the forward mark. */
    public void showForwardedContent(String content) {
        showContent(content);
        showForwardMark();
    }
}
