/*
 * Base for contest tab fragments, which must support scroll-to-top and tab visibility updates.
 */
package cn.dradaria.neoshare.contest;

public abstract class ContestBaseFragment extends AutoScrollRecyclerBaseFragment {

  @Override
  public abstract void scrollToTop();

  public abstract void updateTabVisibility();
}
