/*
 * Resizes an activity's root content view so it fits in the window area that stays visible when
 * the soft keyboard opens. attach builds an instance that registers a global layout listener on
 * the first child of the content frame, and that listener is the only thing holding the instance.
 * On the first layout pass the listener records the child's full height. On every pass after that,
 * adjustLayout compares the visible frame height with the last one seen and sets the child's
 * layout height to match.
 */
package cn.dradaria.neoshare.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CommonUtils;

public class SoftKeyboardAdjuster {

    private View contentView;

    private FrameLayout.LayoutParams layoutParams;

    private int contentHeight;

    private boolean needsHeightCapture = true;

    private int lastVisibleHeight;

    private Activity activity;

    public static void attach(Activity activity) {

        new SoftKeyboardAdjuster(activity);
    }

    private SoftKeyboardAdjuster(Activity activity) {

        this.activity = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the layout set by setContentView, so attach
        // must run after that call, or getChildAt returns null.
        this.contentView = content.getChildAt(0);

        ViewTreeObserver vto = contentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                if (needsHeightCapture) {
                    contentHeight = contentView.getHeight(); // so we don't set the content too
                    // big when there's no
                    // keyboard to take up space
                    needsHeightCapture = false;
                }
                adjustLayout();
            }
        });

        // Runs after the listener is registered but before any layout callback can fire, so
        // adjustLayout always finds layoutParams set; the cast holds because the parent is a
        // FrameLayout.
        layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustLayout() {

        int newVisibleHeight = visibleHeight();
        if (newVisibleHeight != lastVisibleHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = screenHeight - newVisibleHeight;
            // A gap larger than a quarter of the root height is taken as the keyboard being shown;
            // e.g. root 1920, visible 1000 gives a gap of 920 > 480, so the height becomes 1000,
            // plus the status bar height when the post-KitKat check passes; a gap of 300 restores
            // the height captured on the first pass.
            if (heightDifference > (screenHeight / 4)) {
                if (CommonUtils.isPostKitkatLoggedIn()) {
                    layoutParams.height = screenHeight - heightDifference +
                            XApplication.getStatusBarHeight();
                } else {
                    layoutParams.height =
                            screenHeight - heightDifference; // something is being displayed where
                }                                                 // the keyboard should be
            } else {
                layoutParams.height = contentHeight; // keyboard probably just became hidden
            }
            contentView.requestLayout();
            // Remembering the handled height makes later layout passes with the same visible frame
            // do nothing, so requestLayout does not loop; it starts at 0, so the first pass always
            // adjusts.
            lastVisibleHeight = newVisibleHeight;
        }
    }

    private int visibleHeight() {

        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // The window's visible display frame leaves out the area covered by system decorations and
        // the keyboard, so its height is the room the content really has.
        return (r.bottom - r.top);
    }

}
