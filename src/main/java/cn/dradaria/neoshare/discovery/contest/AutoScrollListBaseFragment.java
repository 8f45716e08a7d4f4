/*
 * Works out the list's scroll direction on each scroll callback and reports it to an optional
 * ScrollListener. It compares the first visible position and the top offset of the first child
 * with the values kept from the previous callback. Subclasses must assign listView and register
 * this object as its scroll listener.
 */
package cn.dradaria.neoshare.discovery.contest;

import android.view.View;
import android.widget.AbsListView;

import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

public abstract class AutoScrollListBaseFragment extends BaseScrollableFragment implements AbsListView.OnScrollListener, PullToRefreshListView.RefreshListener {
	
	
	private ScrollListener scrollListener;
	/**
	 * Position and child top offset saved at the end of each onScroll, used as the baseline for
	 * the next call.
	 */
	private int lastFirstVisibleItem;
	private int lastChildTop;
	protected PullToRefreshListView listView;
	
	public final void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView absListView, int state) {
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	  View topChild = absListView.getChildAt(0);
	  int top = topChild == null ? 0 : topChild.getTop();

	  // When the same item is still first, only its offset shows the direction: for example, a top
	  // that moves from -40 to -20 grew, which means scrolled up.
	  if (firstVisibleItem == lastFirstVisibleItem) {
	    if (top > lastChildTop) {
	      if (scrollListener != null) {
	        scrollListener.onScrolledUp();
	      }
	    } else if (top < lastChildTop) {
	      if (scrollListener != null) {
	        scrollListener.onScrolledDown();
	      }
	    }
	  } else if (firstVisibleItem < lastFirstVisibleItem) {
	    if (scrollListener != null) {
	      scrollListener.onScrolledUp();
	    }
	  } else {
	    if (scrollListener != null) {
	      scrollListener.onScrolledDown();
	    }
	  }
	  lastChildTop = top;
	  lastFirstVisibleItem = firstVisibleItem;
	}
	
	public void scrollToTop(){
		if(listView != null){
			listView.setSelection(0);
		}
	}

  public interface ScrollListener {

    void onScrolledUp();

    void onScrolledDown();
  }
  
}
