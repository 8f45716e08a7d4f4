/*
 * List footer inflated from xlistview_footer and driven by the five STATE_ constants. setState
 * swaps the hint text and starts or stops a frame animation on the arrow image. The margin and
 * height methods let a caller resize the inner content view.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

public class XListViewFooter extends LinearLayout {

    private Context context;

    private View contentView;
    private ImageView arrowImage;
    private TextView hintView;

    final Interpolator interpolator = new LinearInterpolator();
    final int duration = 1000;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_NOMORE = 3;
    public static final int STATE_LOAD_FAILED = 4;
    private int state = STATE_NORMAL;

    private AnimationDrawable loadingAnimation = null;

    public XListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public XListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Repeating the current state does nothing, so an animation already running in STATE_LOADING
     * is not restarted.
     */
    public void setState(int state) {
        if (state == this.state) {
            return;
        }
        // Any other value is still stored before the default case returns, leaving only the hint
        // hidden.
        this.state = state;
        hintView.setVisibility(View.GONE);
        switch (this.state) {
        case STATE_NORMAL:
            // Only STATE_NORMAL hides the arrow; STATE_READY leaves it as the previous state set
            // it.
            arrowImage.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.xlistview_footer_hint_normal);
            stopLoadingAnimation();
            break;
        case STATE_READY:
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.xlistview_footer_hint_ready);
            stopLoadingAnimation();
            break;
        case STATE_LOADING:
            hintView.setVisibility(View.GONE);
            startLoadingAnimation();
            break;
        case STATE_NOMORE:
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.xlistview_footer_hint_nomore);
            stopLoadingAnimation();
            // The two final states drop any click listener set on the footer.
            setOnClickListener(null);
            break;
        case STATE_LOAD_FAILED:
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.xlistview_footer_hint_load_failed);
            stopLoadingAnimation();
            setOnClickListener(null);
            break;
        default:
            return;
        }
    }

    private void stopLoadingAnimation() {
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        arrowImage.setBackgroundResource(0);
    }

    private void startLoadingAnimation() {
        hintView.setText("");
        arrowImage.setVisibility(View.VISIBLE);
        arrowImage.setImageDrawable(null);
        arrowImage.setImageResource(R.drawable.refresh_loading);
        // The cast requires refresh_loading to be a frame-animation drawable; the reference is
        // kept so stopLoadingAnimation can stop it.
        loadingAnimation = (AnimationDrawable) arrowImage.getDrawable();
        loadingAnimation.start();
    }

    public int getState() {
        return state;
    }

    public void setBottomMargin(int height) {
        // The cast needs contentView's params to be LinearLayout.LayoutParams, as a LinearLayout
        // parent in the footer layout gives.
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        return lp.bottomMargin;
    }

    public int getContentHeight() {
        // Laid-out height, so it is 0 before the first layout and after hideContent has taken
        // effect.
        return contentView.getHeight();
    }

    public void hideContent() {
        LayoutParams layoutParams = (LayoutParams) contentView.getLayoutParams();
        // Height 0 collapses the content while the footer stays attached; showContent restores
        // WRAP_CONTENT.
        layoutParams.height = 0;
        contentView.setLayoutParams(layoutParams);
    }

    public void showContent() {
        LayoutParams layoutParams = (LayoutParams) contentView.getLayoutParams();
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(layoutParams);
    }

    protected int getDefaultDrawableResId() {
        return R.drawable.pull_up_arrow;
    }

    private void initView(Context context) {
        this.context = context;
        // Inflated without a parent, so the layout file's root params are dropped; the explicit
        // MATCH_PARENT by WRAP_CONTENT params below replace them.
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.xlistview_footer, null);
        addView(moreView);
        moreView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        moreView.setGravity(Gravity.CENTER);
        // Looked up inside moreView; every later method assumes these three IDs exist in that
        // layout.
        contentView = moreView.findViewById(R.id.xlistview_footer_content);
        arrowImage = (ImageView) moreView.findViewById(R.id.pull_to_refresh_image);
        hintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
    }
}
