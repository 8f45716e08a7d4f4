/*
 * Header view for an album detail page: it shows the album name, an intro that hides when empty,
 * and a cover image. The cover frame is sized from a dimension resource plus, when
 * CommonUtils.isPostKitkatLoggedIn() holds, the status bar height. A host forwards scroll progress
 * to onScrolled, which moves the cover at half speed, fades the name, and sets the alpha of an
 * overlay tinted with the current skin's status bar colour.
 */
package cn.dradaria.neoshare.album.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.ShapeImageView;

public class AlbumDetailHeadView extends FrameLayout {
    private CustomTextView introView;
    private TextView nameView;
    private ShapeImageView coverView;
    private ImageView alphaBgView;
    private View coverMaskView;
    /**
     * 0 until adjustCoverHeight runs in the constructor; it then holds the same pixel height given
     * to the cover frame.
     */
    private int coverHeight = 0;

    public AlbumDetailHeadView(Context context) {
        super(context);
        initView();
    }

    public AlbumDetailHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AlbumDetailHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.album_detail_head_view, this);
        coverView = (ShapeImageView) findViewById(R.id.album_detail_cover);
        alphaBgView = (ImageView) findViewById(R.id.image_alpha_bg);
        alphaBgView.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
        // The overlay starts fully transparent and only becomes visible as onScrolled raises its
        // alpha.
        alphaBgView.setAlpha(0f);
        coverMaskView = findViewById(R.id.album_detail_cover_masking);
        nameView = (TextView) findViewById(R.id.album_detail_name);
        introView = (CustomTextView) findViewById(R.id.album_head_tv_intro);
        adjustCoverHeight();
    }

    private void adjustCoverHeight() {
        FrameLayout headerView = (FrameLayout) findViewById(R.id.album_cover_layout);
        // The cast assumes the cover frame's parent in the layout is a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
        float coverHeight = getResources().getDimension(R.dimen.dimen_600);

        // add the status bar height when CommonUtils.isPostKitkatLoggedIn() holds
        coverHeight += (CommonUtils.isPostKitkatLoggedIn() ? XApplication.getStatusBarHeight():0);
        // The float height is truncated to whole pixels and stored both in the layout params and
        // in the field that getCoverHeight returns.
        this.coverHeight = params.height = (int) coverHeight;
        headerView.setLayoutParams(params);
    }

    /**
     * A null detail leaves the view unchanged. The intro goes through setTextOrHide, so an empty
     * or null intro hides that view.
     */
    public void setData(AlbumDetail detail) {
        if (detail != null) {
            nameView.setText(detail.getTitle());
            setTextOrHide(introView, detail.getIntro());
            ImageLoader.INSTANCE.displayImage(getContext(), coverView, detail.getCover(), ImageOptions.configOptions(null),null);
        }
    }

    public int getCoverHeight(){
        if(coverHeight != 0){
            float coverHeight = getResources().getDimension(R.dimen.dimen_600);

            coverHeight += (CommonUtils.isPostKitkatLoggedIn() ? XApplication.getStatusBarHeight():0);
            this.coverHeight = (int) coverHeight;
        }
        return coverHeight;
    }

    /**
     * CustomTextView gets its text through setContent instead of setText, so its own content
     * handling is used.
     */
    private void setTextOrHide(TextView view, String content) {
        if (TextUtils.isEmpty(content)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (view instanceof CustomTextView) {
                ((CustomTextView)view).setContent(content);
            } else {
                view.setText(content);
            }
        }
    }

    /**
     * Both the cover and its mask move down by half the scroll. Example: scrollY 200 shifts them
     * by 100. nameAlpha is inverted, so 0 keeps the name opaque and 1 hides it. The overlay colour
     * is read again on each call, so a skin change shows up on the next scroll.
     */
    public void onScrolled(int scrollY, float alpha, float nameAlpha){
        if(scrollY <= 0) {
            coverView.setTranslationY(0);
            coverMaskView.setTranslationY(0);
        }else if(scrollY > 0){
            coverView.setTranslationY(scrollY / 2.0f);
            coverMaskView.setTranslationY(scrollY / 2.0f);
        }
        nameView.setAlpha(1- nameAlpha);
        alphaBgView.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
        alphaBgView.setAlpha(alpha);
    }

    /**
     * Re-applies the skin's status bar colour without touching the overlay's alpha.
     */
    public void refreshAlphaBg() {
        alphaBgView.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
    }
}
