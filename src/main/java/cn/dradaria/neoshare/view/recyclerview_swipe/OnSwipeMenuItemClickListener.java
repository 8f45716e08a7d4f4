package cn.dradaria.neoshare.view.recyclerview_swipe;

/**
 * A menu button was tapped: the row's adapter position, the button's index in its menu and the
 * menu's side ({@link SwipeMenuRecyclerView#LEFT_DIRECTION} or
 * {@link SwipeMenuRecyclerView#RIGHT_DIRECTION}).
 */
public interface OnSwipeMenuItemClickListener {
    void onMenuItemClick(SwipeMenuBridge menuBridge, int position, int menuPosition, int direction);
}
