package cn.dradaria.neoshare.view.scrolllayout.helper;

import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

/** A page with a scrolling view, under the name some pages use. */
public interface ScrollableChild extends ScrollableLayoutHelper.ScrollableChild {
}
