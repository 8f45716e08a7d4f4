package cn.dradaria.neoshare.view.recyclerview_swipe;

/** Lets a menu click close the row's menu. */
public class SwipeMenuBridge {

    private final SwipeMenuLayout layout;

    SwipeMenuBridge(SwipeMenuLayout layout) {
        this.layout = layout;
    }

    public void closeMenu() {
        layout.closeMenu();
    }
}
