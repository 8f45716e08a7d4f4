/*
 * A tab header for the topic detail page that switches between a waterfall view and a card view.
 * It inflates a label for the total post count, a container that can slide sideways, and two tab
 * icons. Tapping an icon moves a bound ViewPager to page 0 (grid) or page 1 (card), and the
 * pager's page-change listener then updates which icon is shown as selected. animateTabs slides
 * the container and fades the label, and it ignores new calls while a slide is running. Nothing
 * happens on tap until bindViewPager has been called, and the listener is removed on detach.
 */
package cn.dradaria.neoshare.discovery.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.AppLog;

/**
 * 话题详情页 瀑布流 与 卡片 切换Tab
 */
public class TopicDetailTabLayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = TopicDetailTabLayout.class.getSimpleName();
    private TextView totalPostText;
    private LinearLayout scrollContainer;
    private ImageView gridTab;
    private ImageView cardTab;
    private ViewPager viewPager;
    /**
     * Stays -1 until initViews sets it to half the device width minus 40dp in pixels; for example,
     * a 1080px screen where 40dp is 120px gives 540 - 120 = 420.
     */
    private int centerOffset = -1;
    /**
     * Set when the slide animation starts and cleared when it ends; while it is true, animateTabs
     * returns without doing anything.
     */
    private boolean isAnimating;

    public TopicDetailTabLayout(final Context context) {
        super(context);
        initViews();
    }

    public TopicDetailTabLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TopicDetailTabLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopicDetailTabLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the returned view is this layout itself and the lookups below
        // search its new children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_topic_detail_layout, this, true);
        totalPostText = (TextView) view.findViewById(R.id.tv_total_post);
        scrollContainer = (LinearLayout) view.findViewById(R.id.ll_scroll);
        gridTab = (ImageView) view.findViewById(R.id.iv_tab_grid);
        cardTab = (ImageView) view.findViewById(R.id.iv_tab_card);
        gridTab.setOnClickListener(this);
        cardTab.setOnClickListener(this);
        // The grid icon starts out selected to match page 0, before any page-change callback has
        // fired.
        gridTab.setSelected(true);
        cardTab.setSelected(false);
        centerOffset = XApplication.getDeviceWidth() / 2 - CommonUtils.dipToPx(getContext(), 40.0F);
    }

    public final void setTotalPost(String text) {
        totalPostText.setText(text);
    }

    /**
     * If fromX equals toX, the label fades to alpha 0 and the container slides to centerOffset;
     * otherwise the label fades back to 1 and the container slides to 0. For example,
     * animateTabs(5, 5) with the container at 0 slides it to 420 on the screen above. A call made
     * when the container is already at its target returns early, so repeated calls do not restart
     * the animation.
     */
    public final void animateTabs(int fromX, int toX) {
        if (isAnimating) {
            return;
        }
        int alpha;
        int translationX;
        if (fromX == toX) {
            alpha = 0;
            translationX = centerOffset;
            if (scrollContainer.getTranslationX() == centerOffset) {
                return;
            }
        } else {
            alpha = 1;
            translationX = 0;
            if (scrollContainer.getTranslationX() == 0) {
                return;
            }
        }
        // The fade lasts 520ms, twice as long as the 260ms slide, and isAnimating does not track
        // it.
        totalPostText.animate().alpha(alpha).setDuration(520).start();
        // The listener is attached to the container's animator, so isAnimating follows only the
        // slide.
        scrollContainer.animate().translationX(translationX).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                isAnimating = false;
            }
        }).setDuration(260).start();
    }

    /**
     * Only the first pager passed in is stored; each call adds the listener to that stored pager,
     * so calling this twice registers it twice.
     */
    public final void bindViewPager(final ViewPager viewPager) {
        if (this.viewPager == null) {
            this.viewPager = viewPager;
        }
        this.viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewPager != null) {
            // Removing the listener here stops page changes from reaching this view after it
            // leaves the window.
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Read after super.onMeasure so the container already has its measured width; the value is
        // only logged.
        int width = scrollContainer.getMeasuredWidth();
        AppLog.log(TAG, "scrollWidth: " + width);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_tab_grid:
                // The grid icon maps to pager page 0 and the card icon to page 1.
                selectPage(0);
                break;
            case R.id.iv_tab_card:
                selectPage(1);
                break;
            default:
                break;
        }
    }

    private void selectPage(int page) {
        // Without a bound pager the tap is dropped and the icon selection does not change.
        if (viewPager != null) {
            viewPager.setCurrentItem(page);
        }
    }

    /**
     * A field initializer, so it exists before any constructor body runs. It keeps the two icons
     * in step with the pager; positions other than 0 and 1 leave them as they are.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            super.onPageSelected(position);
            switch (position) {
                case 0:
                    gridTab.setSelected(true);
                    cardTab.setSelected(false);
                    break;
                case 1:
                    gridTab.setSelected(false);
                    cardTab.setSelected(true);
                    break;
                default:
                    break;
            }
        }
    };
}
