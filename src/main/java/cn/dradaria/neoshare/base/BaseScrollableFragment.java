/*
 * Fragment base that adds the ScrollableLayoutHelper scrollable-child contract to NeoBaseFragment,
 * with no members of its own.
 */
package cn.dradaria.neoshare.base;

import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

public abstract class BaseScrollableFragment extends NeoBaseFragment

        implements ScrollableLayoutHelper.ScrollableChild {


}
