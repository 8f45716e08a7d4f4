package cn.dradaria.neoshare.view.pulltorefresh;

import android.view.View;

/**
 * The join bar at the bottom of a contest or label page: it slides out while the list is pulled
 * up and back in when it is pulled down ({@link JoinBottomHelper}); the page shows it, hides it
 * for a while, or dismisses it when joining is closed.
 */
public class JoinButtonBar extends JoinBottomHelper {

    public JoinButtonBar(View bar) {
        super(bar);
    }

    public void show() {
        showIfHidden();
    }

    /** Slides the bar out; a pull down or {@link #show()} brings it back. */
    @Override
    public void hide() {
        hideIfShown();
    }

    /** Takes the bar out of the layout at once. */
    public void dismiss() {
        super.hide();
    }
}
