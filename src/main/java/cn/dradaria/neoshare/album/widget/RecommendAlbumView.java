/*
 * Compound view showing one recommended album as a cover image with a name under it, inflated from
 * a fixed layout in every constructor.
 */
package cn.dradaria.neoshare.album.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

public class RecommendAlbumView extends FrameLayout {

    private ImageView coverView;
    private TextView nameView;

    public RecommendAlbumView(Context context) {
        super(context);
        initView();
    }

    public RecommendAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RecommendAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.recommend_album_item, this);
        coverView = (ImageView) findViewById(R.id.album_cover);
        nameView = (TextView) findViewById(R.id.album_name);
    }

    /**
     * The old bitmap is cleared first, so a reused view shows no stale cover while the new image
     * loads.
     */
    public void loadCover(Activity activity, String url) {
        coverView.setImageBitmap(null);
        ImageLoader.INSTANCE.displayImage(activity, coverView, url, ImageOptions.configOptions(null),null);
    }

    public void setAlbumName(String title) {
        nameView.setText(title);
    }

}
