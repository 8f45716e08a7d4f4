package cn.dradaria.neoshare.view.recyclerview_swipe;

/** Fills the left and right menus of a row when a row of this view type is made. */
public interface SwipeMenuCreator {
    void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType);
}
