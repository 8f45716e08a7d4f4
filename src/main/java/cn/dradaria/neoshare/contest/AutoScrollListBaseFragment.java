/*
 * Turns vertical scroll deltas of a load-more recycler view into show or hide callbacks on a
 * visibility listener, and exposes that view as the fragment's scrollable view. A subclass must
 * assign recyclerView before calling setDirectionListener, because that method registers the
 * scroll listener on it.
 */
package cn.dradaria.neoshare.contest;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;

import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

public abstract class AutoScrollListBaseFragment extends BaseScrollableFragment
    implements NeoMoreRecyclerView.OnLoadMoreListener {

  protected NeoMoreRecyclerView recyclerView;

  private ContestVisibilityListener directionListener;

  private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);

      // Movements smaller than the system touch slop are ignored. A dy of zero or less (scrolling
      // up) shows, and a positive dy hides. directionListener is set before this listener can be
      // registered, because only setDirectionListener registers it.
      final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
      if (Math.abs(dy) >= touchSlop) {
        if (dy <= 0) {
          directionListener.onShow();
        } else {
          directionListener.onHide();
        }
      }
    }
  };

  public void setDirectionListener(ContestVisibilityListener directionListener) {
    this.directionListener = directionListener;
    // Removing the listener first keeps it from being registered twice when the direction listener
    // is replaced.
    recyclerView.removeOnScrollListener(scrollListener);
    recyclerView.addOnScrollListener(scrollListener);
  }

  @Override public View getScrollableView() {
    return recyclerView;
  }

  public void scrollToTop() {
    if (recyclerView != null) {
      recyclerView.scrollToPosition(0);
    }
  }

}
