/*
 * Header view for an album detail screen: it inflates a cover, a mask, a fading white overlay, the
 * name, the intro and an all-albums link, and fills them from an Album. It reacts to list
 * scrolling with a parallax cover and fades, driven by the list distance and two fade fractions
 * that the caller passes to applyScrollOffset on each scroll. The host activity must be passed
 * through setHostActivity before any click, because the all-albums link uses it to start login or
 * AlbumSetActivity.
 */
package cn.dradaria.neoshare.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.event.EventTracker;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.CustomTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumDetailHeadView extends FrameLayout implements View.OnClickListener{
    private ImageView coverImage;
    private ImageView alphaBackground;
    private TextView nameText;
    private CustomTextView introText;
    private TextView allAlbumText;
    private View coverMaskView;
    private boolean hideAllAlbum;
    private Activity activity;

    /**
     * Stores the activity used for navigation and applies the hide flag to the link; calling this
     * again updates both.
     */
    public final void setHostActivity(Activity activity,boolean hideA){
        this.activity = activity;
        hideAllAlbum = hideA;
        allAlbumText.setVisibility(hideAllAlbum ? View.GONE : View.VISIBLE);
    }

    public AlbumDetailHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public AlbumDetailHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AlbumDetailHeadView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.album_detail_head_view, this);
        coverImage = (ImageView) findViewById(R.id.album_detail_cover);
        alphaBackground = (ImageView) findViewById(R.id.image_alpha_bg);
        // The white overlay starts fully transparent (alpha 0) and is only made opaque by
        // applyScrollOffset.
        alphaBackground.setBackgroundColor(Color.argb(0, 255, 255, 255));
        coverMaskView = findViewById(R.id.album_detail_cover_masking);
        nameText = (TextView) findViewById(R.id.album_detail_name);
        introText = (CustomTextView) findViewById(R.id.tv_intro);
        allAlbumText = (TextView) findViewById(R.id.iv_all_album);
        // The flag is still unset here; setHostActivity applies it again once the host sets it.
        if(hideAllAlbum){
            allAlbumText.setVisibility(View.GONE);
        }else{
            allAlbumText.setVisibility(View.VISIBLE);
            // Since the flag is false during construction, this branch always runs, so the click
            // listener is attached even when the link is later hidden.
            allAlbumText.setOnClickListener(this);
        }
        FrameLayout layout = (FrameLayout) findViewById(R.id.album_cover_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        int statusBarHeight = 0;
        // When the status bar is translucent the cover extends beneath it, so the bar's height is
        // added to the base dimension; otherwise the extra height stays 0.
        if (CommonUtils.isTranslucentStatusBar()) {
            statusBarHeight = XApplication.getStatusBarHeight();
        }
        float baseHeight = getResources().getDimension(R.dimen.dimen_600);
        layoutParams.height = (int) (baseHeight + statusBarHeight);
        layout.setLayoutParams(layoutParams);
    }

    /**
     * A null album leaves every field unchanged, and an empty or null intro hides the intro view
     * instead of showing blank text.
     */
    public final void setAlbumDetail(Album album) {
        if (album != null) {
            nameText.setText(album.getName());
            TextView intro = this.introText;
            String value = album.getIntro();
            if (TextUtils.isEmpty(value)) {
                intro.setVisibility(View.GONE);
            } else {
                intro.setVisibility(View.VISIBLE);
                if (intro instanceof CustomTextView) {
                    ((CustomTextView) intro).setCustomText(value);
                } else {
                    intro.setText(value);
                }
            }

            ImageLoader imgLoader = ImageLoaderHolder.getImageLoader();
            imgLoader.displayImage(album.getCoverUrl(), coverImage, CommonUtils.getDetailCoverOptions());
        }
    }
    
    /**
     * Measures with at most the device width and an unspecified height (mode 0 is
     * MeasureSpec.UNSPECIFIED), so the returned value is the natural height of the content for the
     * current data.
     */
    public final int getHeaderHeight2(){
    	int widthMeasureSpec = MeasureSpec.makeMeasureSpec(XApplication.getDeviceWidth(),
				MeasureSpec.AT_MOST);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, 0);
		measure(widthMeasureSpec, heightMeasureSpec);
		AppLog.e("", "debug2 getHeaderHeight():"+getMeasuredHeight());
    	return getMeasuredHeight();
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_all_album:
		    // When login is needed, the login screen is started and nothing else happens; the
		    // tracking event and the AlbumSetActivity start happen only for a logged-in user.
		    boolean unLogined = LoginHelper.needLogin(XApplication.getContext());
		    if(unLogined){
		    	CommonUtils.startLogin(activity);
		    }
			if (!unLogined) {
				EventTracker.album.onAllAlbumClick();
				Intent intent = new Intent(getContext(), AlbumSetActivity.class);
				activity.startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

    public final void applyScrollOffset(int listDistanceY, float backgroundAlphaOffset,
            float coverAlphaOffset) {
        // A downward pull (distance at or below 0) resets the cover; otherwise the cover and mask
        // move by half the scroll, so 100 pixels of list scroll shifts them 50 and the image lags
        // behind the list.
        if (listDistanceY <= 0) {
            coverImage.setTranslationY(0);
            coverMaskView.setTranslationY(0);
        } else if (listDistanceY > 0) {
            float trans = listDistanceY / 2f;
            coverImage.setTranslationY(trans);
            coverMaskView.setTranslationY(trans);

        }
        // The fractions are expected in 0..1: a cover offset of 0.25 leaves the text at 0.75
        // opacity, and a background offset of 0.5 gives alpha (int) 127.5 = 127 on the white
        // overlay.
        nameText.setAlpha(1.0f - coverAlphaOffset);
        allAlbumText.setAlpha(1.0f - coverAlphaOffset);
        int alpha = (int) (backgroundAlphaOffset * 255);
        alphaBackground.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
    }

}
