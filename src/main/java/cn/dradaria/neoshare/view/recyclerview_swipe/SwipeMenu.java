package cn.dradaria.neoshare.view.recyclerview_swipe;

import java.util.ArrayList;
import java.util.List;

/** The buttons on one side of a row, in the order they were added. */
public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    boolean hasMenuItems() {
        return !items.isEmpty();
    }
}
