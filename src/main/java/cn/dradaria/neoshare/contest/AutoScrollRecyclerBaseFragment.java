/*
 * Reports scroll direction to a visibility listener once a subclass has assigned recyclerView and
 * called attachScrollListener. Deltas within ten pixels either way are ignored.
 */
package cn.dradaria.neoshare.contest;

import android.support.v7.widget.RecyclerView;

import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

public abstract class AutoScrollRecyclerBaseFragment extends BaseScrollableFragment {

  protected NeoRecyclerView recyclerView;

  private ContestVisibilityListener directionListener;

  public void setDirectionListener(ContestVisibilityListener directionListener) {
    this.directionListener = directionListener;
  }

  public void attachScrollListener() {
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        NeoLog.info("AutoScrollRecyclerBaseFragment", "onScrolled dy:" + dy);
        // A dy below -10 (scrolling toward the top) shows and a dy above 10 hides. The null checks
        // allow the scroll listener to be attached before setDirectionListener is called.
        if (dy < -10 && directionListener != null) {
          directionListener.onShow();
        } else if (dy > 10 && directionListener != null) {
          directionListener.onHide();
        }
      }
    };

    // Each call builds a fresh listener and passes it to the recycler view's external-listener
    // setter.
    recyclerView.setExternalScrollListener(scrollListener);
  }

  public void scrollToTop() {
    if (recyclerView != null) {
      recyclerView.scrollToPosition(0);
    }
  }

}
