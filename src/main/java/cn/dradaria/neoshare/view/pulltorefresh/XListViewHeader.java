/*
 * List header whose inner container starts 0 px tall, sits at the bottom of this layout and is
 * resized by callers through setVisiableHeight. setState takes plain ints: 2 plays a frame
 * animation as the arrow's background, and any other value stops it and restores the default arrow
 * image. Values 0, 1 and 3 then adjust which hint views show. onRefreshComplete swaps the arrow
 * for the completion text.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class XListViewHeader extends LinearLayout {

    private LinearLayout container;
    private ImageView arrowImage;
    private TextView hintText;
    private TextView noWifiText;
    private LinearLayout hintLayout;

    final Interpolator interpolator = new LinearInterpolator();
    final int duration = 1000;

    /**
     * Holds the last value passed to setState, which uses it to skip repeats; it is 0 at start, so
     * a first setState(0) does nothing.
     */
    private int state = 0;

    private Animation rotateAnimation;
    private AnimationDrawable loadingAnimation = null;
    private ObjectAnimator animator = null;
    private int measuredHeight;
    private Context context;

    public XListViewHeader(Context context) {
        super(context);
        initView(context);
        this.context = context;
    }

    public XListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        this.context = context;
    }

    private void initView(Context context) {
        // Height 0 keeps the header collapsed until setVisiableHeight opens it, and gravity BOTTOM
        // anchors the container to the bottom edge as it grows.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        addView(container, lp);
        setGravity(Gravity.BOTTOM);
        ViewTreeObserver vto = container.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Captures the container height after the first layout pass, then unregisters so
                // later layouts do not overwrite it; API 16 renamed the removal method, hence the
                // version branch.
                measuredHeight = container.getHeight();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        arrowImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
        // Runs during construction, so a subclass override of onLoadingDrawableSet is called
        // before the subclass's own fields are initialized.
        setLoadingDrawable(context.getResources().getDrawable(getDefaultDrawableResId()));
        hintText = (TextView) findViewById(R.id.pull_to_refresh_text);
        hintText.setText(R.string.xlistview_header_hint_normal);
        hintText.setVisibility(View.GONE);
        noWifiText = (TextView) findViewById(R.id.nowifi_hint);
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setInterpolator(interpolator);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);

        hintLayout = (LinearLayout) findViewById(R.id.listview_header_hint);
        this.context = context;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        if (state == this.state) {
            return;
        }
        LogUtil2.logErrorTag("jhf", "---------------------->state: " + state);
        // 2: refreshing
        if (state == 2) {
            // While animator runs, entering state 2 leaves the arrow untouched; otherwise the
            // frame animation starts.
            if (animator == null || !animator.isRunning()) {
                showLoadingAnimation();
            }
        } else {
            if (loadingAnimation != null && loadingAnimation.isRunning()) {
                loadingAnimation.stop();
            }

            // The same guard applies on leaving state 2: the background animation is removed, the
            // rotation reset and the default arrow reloaded only when animator is idle.
            if (animator == null || !animator.isRunning()) {
                arrowImage.setBackgroundResource(0);
                arrowImage.setRotation(0);
                setLoadingDrawable(context.getResources().getDrawable(getDefaultDrawableResId()));
            }
        }
        // E.g. 2 then 0: the first call starts the frame animation and matches no case; the second
        // stops it, restores the arrow image and shows the arrow with the hint text hidden.
        switch (state) {
        case 0:
            showArrow();
            break;
        case 1:
            // this.state still holds the previous state here, because it is assigned only after
            // the switch.
            if (this.state != 1) {
                LogUtil2.logErrorTag("jhf", "----------------------->startRotateAnimation :");
                showArrow();
            }
            break;
        case 3:
            LogUtil2.logDebugTag("jhf", "--------------->state_stop");
            hintLayout.setVisibility(GONE);
            hintText.setVisibility(GONE);
            arrowImage.setVisibility(VISIBLE);
            break;
        default:
        }
        this.state = state;
    }

    public void setNoWifiHint(boolean flag) {
        // The no-wifi view may be absent from the layout, in which case the call has no effect.
        if (noWifiText != null) {
            if (flag) {
                noWifiText.setVisibility(View.VISIBLE);
            } else {
                noWifiText.setVisibility(View.GONE);
            }
        }
    }

    private void showArrow() {
        arrowImage.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
    }

    private void showLoadingAnimation() {
        hintLayout.setVisibility(GONE);
        hintText.setVisibility(GONE);
        arrowImage.setVisibility(VISIBLE);
        // The image is cleared so only the animated background shows; the cast requires
        // refresh_loading_new2 to be a frame-animation drawable.
        arrowImage.setImageDrawable(null);
        arrowImage.setRotation(0);
        arrowImage.setBackgroundResource(R.drawable.refresh_loading_new2);
        loadingAnimation = (AnimationDrawable) arrowImage.getBackground();
        loadingAnimation.start();
    }

    public void setVisiableHeight(int height) {
        // Negative heights are clamped to 0, e.g. -30 collapses the container; the value also
        // becomes measuredHeight.
        if (height < 0)
            height = 0;
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
        measuredHeight = height;
    }

    public int getVisiableHeight() {
        // Falls back to the laid-out height while measuredHeight is 0 or less, such as before the
        // first layout.
        return measuredHeight <= 0 ? container.getHeight() : measuredHeight;
    }

    protected int getDefaultDrawableResId() {
        return R.drawable.icon_refresh_00000;
    }

    private final void setLoadingDrawable(Drawable drawable) {
        arrowImage.setImageDrawable(drawable);
        onLoadingDrawableSet(drawable);
    }

    // Hook called after the loading drawable has been set.
    public void onLoadingDrawableSet(Drawable imageDrawable) {
    }

    public void onRefreshComplete() {
        LogUtil2.logDebugTag("xlistviewheader", "onRefreshComplete");
        // The completion text stays visible until a later setState call hides it again.
        hintLayout.setVisibility(VISIBLE);
        arrowImage.setVisibility(GONE);
        hintText.setVisibility(VISIBLE);
        hintText.setText(R.string.xlistview_header_hint_complete);
    }

}
