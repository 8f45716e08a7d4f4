/*
 * Horizontal scroller that rests at one of two positions, scroll 0 (LEFT) or maxScrollX (RIGHT),
 * and snaps to one of them by a one-sixth-screen rule when a touch ends. layoutFooter sizes the
 * container, a spacer and the content child so that the scroll range matches maxScrollX. Snaps go
 * through a Handler: message 1 settles LEFT and message 2 settles RIGHT, each updating side,
 * telling the ScrollListener and smooth-scrolling, and queuing one cancels a pending other.
 * onScrollChanged separately reports when the offset lands exactly on either end.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import cn.dradaria.neoshare.AppLog;

public class FooterContentForDetailView extends HorizontalScrollView {

    public enum ScrollSide {
        LEFT, RIGHT
    }

    /**
     * Screen width in pixels, read once at construction; the widths and the snap threshold all
     * derive from it.
     */
    private int screenWidth;
    /**
     * Scroll offset of the RIGHT position; it stays 0 until layoutFooter runs with canScroll.
     */
    private int maxScrollX = 0;
    private ScrollSide side = ScrollSide.LEFT;
    /**
     * lastX and moveDelta track the step between move events; moveDelta is only logged on release.
     */
    float lastX = 0;

    float moveDelta;

    /**
     * Bound to the Looper of the thread that constructs the view; the delays from setScrollTarget
     * and the snaps are applied here.
     */
    Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    // side is updated when the message is handled, before the listener is told and
                    // the scroll starts.
                    side = ScrollSide.LEFT;
                    if (scrollListener != null) {
                        scrollListener.onSideSettled(ScrollSide.LEFT);
                    }
                    smoothScrollTo(0, 0);
                    break;

                case 2:
                    side = ScrollSide.RIGHT;
                    if (scrollListener != null) {
                        scrollListener.onSideSettled(ScrollSide.RIGHT);
                    }
                    smoothScrollTo(maxScrollX, 0);

                    break;

                default:
                    break;
            }
        }
    };

    private void init() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public FooterContentForDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FooterContentForDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FooterContentForDetailView(Context context) {
        super(context);
        init();
    }

    public final void layoutFooter(boolean canScroll, View footer_container, View footerView, View dummy_content_1) {
        // Measures the footer with no constraints, so getMeasuredWidth below is its full natural
        // width.
        footerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (canScroll && footer_container != null && footerView != null && dummy_content_1 != null) {
            footer_container.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            dummy_content_1.setVisibility(View.VISIBLE);
            int middle_width = footerView.getMeasuredWidth();
            AppLog.log("ct-->FooterOperationView  setView!!  middle_width = " + middle_width);
            // The footer takes what is left of the screen; a 1080 screen and a 400 footer give
            // maxScrollX 680, so the container and spacer are 680 wide and the child 1760, which
            // for a screen-wide scroller is a scroll range of exactly 680.
            maxScrollX = screenWidth - middle_width;
            ViewGroup.LayoutParams lp = footer_container.getLayoutParams();
            lp.width = maxScrollX;
            footer_container.setLayoutParams(lp);
            lp = dummy_content_1.getLayoutParams();
            lp.width = maxScrollX;
            dummy_content_1.setLayoutParams(lp);
            View dummy_container = this.getChildAt(0);
            lp = dummy_container.getLayoutParams();
            lp.width = screenWidth + maxScrollX;
            dummy_container.setLayoutParams(lp);
        } else {
            // Without scrolling only the spacer is shown, at full screen width, and maxScrollX
            // keeps its previous value.
            if (dummy_content_1 != null) {
                dummy_content_1.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = dummy_content_1.getLayoutParams();
                lp.width = screenWidth;
                dummy_content_1.setLayoutParams(lp);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                AppLog.log("ct-->FooterOperationView  onTouchEvent onDown!!  ");
                break;
            case MotionEvent.ACTION_MOVE:
                AppLog.log("ct-->FooterOperationView  onTouchEvent move !!  ");

                x = ev.getX();
                moveDelta = x - lastX;
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, the view snaps. From LEFT, moving past 1/6 of the screen goes RIGHT.
                // From RIGHT, moving back past 1/6 of the screen goes LEFT. Returning true skips
                // HorizontalScrollView's own fling.
                int scrollX = getScrollX();
                AppLog.log("ct-->FooterOperationView  onTouchEvent!!  ACTION_UP         diff = " + moveDelta);
                // With a 1080 screen the threshold is 180: from LEFT a release at 200 goes RIGHT,
                // and from RIGHT with maxScrollX 680 a release below 500 goes LEFT.
                if (side == ScrollSide.LEFT) {
                    if (scrollX < screenWidth / 6) {
                        scrollToLeft(0);
                    } else {
                        scrollToRight(0);
                    }
                } else if (side == ScrollSide.RIGHT) {
                    if (scrollX < maxScrollX - screenWidth / 6) {
                        scrollToLeft(0);
                    } else {
                        scrollToRight(0);
                    }
                }
                return true;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void scrollToLeft(int delay) {
        if (delay < 0) {
            delay = 0;
        }
        // Cancelling a pending RIGHT snap makes the latest request win; negative delays are
        // treated as zero.
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }

        handler.sendEmptyMessageDelayed(1, delay);
    }

    private void scrollToRight(int delay) {
        if (delay < 0) {
            delay = 0;
        }
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(2, delay);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        AppLog.log("ct-->onOverScrolled scrollX = " + scrollX + ", scrollY = " + scrollY + ", clampedX = " + clampedX
                + ", clampedY = " + clampedY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only exact end offsets are reported; a scroll that stops in between reports nothing.
        if (l == 0) {
            if (scrollListener != null) {
                scrollListener.onScrolledTo(ScrollSide.LEFT);
            }
        } else if (l == maxScrollX) {
            if (scrollListener != null) {
                scrollListener.onScrolledTo(ScrollSide.RIGHT);
            }
        }
        AppLog.log("ct-->onScrollChanged l = " + l + ", t = " + t + ", oldl = " + oldl + ", oldt = " + oldt);
    }

    /**
     * side 1 targets LEFT and 2 targets RIGHT, and any other value does nothing; side is set at
     * once, ahead of the possibly delayed scroll.
     */
    public final void setScrollTarget(int side, int delay) {
        if (side == 1) {
            if (this.side != ScrollSide.LEFT) {
                this.side = ScrollSide.LEFT;
            }
            scrollToLeft(delay);
        } else if (side == 2) {
            this.side = ScrollSide.RIGHT;
            scrollToRight(delay);
        }
    }

    private ScrollListener scrollListener;

    public interface ScrollListener {
        void onSideSettled(ScrollSide side);

        void onScrolledTo(ScrollSide side);
    }

    public final void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * The last side targeted, either by a settled snap or by setScrollTarget.
     */
    public final ScrollSide getSide() {
        return side;
    }

}
