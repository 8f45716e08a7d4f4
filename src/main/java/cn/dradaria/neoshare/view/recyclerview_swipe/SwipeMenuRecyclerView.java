package cn.dradaria.neoshare.view.recyclerview_swipe;

import android.content.Context;
import android.util.AttributeSet;

import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

/**
 * A list with load-more whose rows can be dragged sideways to show menus. The menus come from the
 * creator when a {@link SwipeMenuAdapter} makes a row; a row with empty menus does not move.
 */
public class SwipeMenuRecyclerView extends NeoMoreRecyclerView {

    /** The side of a menu: the left menu shows on a drag to the right, the right one on a drag left. */
    public static final int LEFT_DIRECTION = 1;
    public static final int RIGHT_DIRECTION = -1;

    private SwipeMenuCreator swipeMenuCreator;
    private OnSwipeMenuItemClickListener swipeMenuItemClickListener;

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Set before the adapter makes its rows; rows made earlier keep their menus. */
    public void setSwipeMenuCreator(SwipeMenuCreator swipeMenuCreator) {
        this.swipeMenuCreator = swipeMenuCreator;
    }

    public SwipeMenuCreator getSwipeMenuCreator() {
        return swipeMenuCreator;
    }

    public void setSwipeMenuItemClickListener(OnSwipeMenuItemClickListener listener) {
        this.swipeMenuItemClickListener = listener;
    }

    public OnSwipeMenuItemClickListener getSwipeMenuItemClickListener() {
        return swipeMenuItemClickListener;
    }
}
