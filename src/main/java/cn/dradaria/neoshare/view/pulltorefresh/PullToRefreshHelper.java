package cn.dradaria.neoshare.view.pulltorefresh;

import android.view.MotionEvent;
import android.view.View;

import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

/**
 * Slides a bottom bar out of sight while the finger moves the content up, and back in when it
 * moves down, for the touches of a pull-to-refresh layout. Enabling shows the bar and lets it
 * react; disabling puts it back in place and hides it.
 */
public class PullToRefreshHelper implements PullRefreshLayout.TouchListener {
    private static final long SLIDE_DURATION_MS = 200;

    private final View bar;
    private boolean enabled;
    private boolean hidden;
    private float lastY;

    public PullToRefreshHelper(View bar) {
        this.bar = bar;
    }

    public void enable() {
        enabled = true;
        bar.setVisibility(View.VISIBLE);
    }

    public void disable() {
        enabled = false;
        slide(false);
        bar.setVisibility(View.GONE);
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (!enabled) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getRawY();
                if (y < lastY) {
                    slide(true);
                } else if (y > lastY) {
                    slide(false);
                }
                lastY = y;
                break;
            default:
                break;
        }
    }

    private void slide(boolean hide) {
        if (hidden == hide) {
            return;
        }
        hidden = hide;
        bar.animate().translationY(hide ? bar.getHeight() : 0).setDuration(SLIDE_DURATION_MS).start();
    }
}
