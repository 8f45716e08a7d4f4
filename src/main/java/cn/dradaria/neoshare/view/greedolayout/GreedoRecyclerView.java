/*
 * A RecyclerView that accepts only a GreedoAdapter or HistorySelectionGreedoAdapter and a
 * GreedoLayoutManager, and turns scroll events into three optional callbacks. Both constructors
 * install one scroll listener. When scrolling stops near the end of the list, it asks for more
 * data. It also reports scroll-state changes and, on every scroll step, decides whether a bottom
 * chat element should be shown or hidden. That decision compares the current first visible
 * position and its top edge with the values saved on the previous step, and upward scrollability
 * is judged from the layout manager's first child.
 */
package cn.dradaria.neoshare.view.greedolayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.greedolayout.adapter.GreedoAdapter;
import cn.dradaria.neoshare.view.greedolayout.adapter.HistorySelectionGreedoAdapter;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

public class GreedoRecyclerView extends RecyclerView {

    private OnPullLoadMoreListener pullLoadMoreListener;
    private OnBottomChatVisibilityListener bottomChatVisibilityListener;
    private OnTouchScrollListener touchScrollListener;
    /**
     * Top edge in pixels of the first child at the previous scroll step, compared with the new one
     * while the first visible position stays the same.
     */
    private int lastScrollTop;
    /**
     * First visible adapter position at the previous scroll step; starts at 0.
     */
    private int lastFirstVisible;

    public GreedoRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter type throws a RuntimeException, since the scroll listener can only
        // fetch the footer from these two types.
        if (!(adapter instanceof GreedoAdapter) && !(adapter instanceof HistorySelectionGreedoAdapter)) {
            throw new RuntimeException("GreedoRecyclerView can not set adapter which is not instance of GreedoAdapter!!");
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // Only GreedoLayoutManager is accepted because the scroll listener, the visibility logic
        // and canScrollVertically all cast to it.
        if (!(layout instanceof GreedoLayoutManager)) {
            throw new RuntimeException("GreedoRecyclerView can not set layoutManager which is not instance of GreedoLayoutManager!!");
        }
    }

    public GreedoRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }
    
    private void initScrollListener() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // On the idle state the touch listener receives true; on any other state (dragging
                // or settling) it receives false.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GreedoLayoutManager manager = (GreedoLayoutManager) recyclerView.getLayoutManager();
                    int itemCount = manager.getItemCount();
                    // This holds the first visible position, not the last.
                    int lastVisibleItem = manager.findFirstVisibleItemPosition();
                    LoadingFooter footer = null;
                    if (recyclerView.getAdapter() instanceof GreedoAdapter) {
                        footer = ((GreedoAdapter) recyclerView.getAdapter()).getFooter();
                    } else if (recyclerView.getAdapter() instanceof HistorySelectionGreedoAdapter) {
                        footer = ((HistorySelectionGreedoAdapter) recyclerView.getAdapter()).getFooter();
                    }
                    if (footer != null) {
                        // Loads more when the visible children reach the end. For example, first
                        // visible 10 plus 12 children with 22 items gives 22 >= 22. A first
                        // visible position of 0 never triggers a load, and a footer already
                        // Loading or at TheEnd blocks repeated requests.
                        if (manager.getChildCount() + lastVisibleItem >= itemCount && lastVisibleItem > 0 && footer.getState() != LoadingFooter.State.Loading && footer.getState() != LoadingFooter.State.TheEnd) {
                            loadMore();
                        }
                    }
                    if (touchScrollListener != null) {
                        touchScrollListener.onTouchScroll(true);
                    }
                }else {
                    if (touchScrollListener != null) {
                        touchScrollListener.onTouchScroll(false);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is this step's vertical pixel delta, negative when scrolling back toward
                // earlier items.
                setBottomChatVisibility(dy);
            }
        });
    }
    
    public void setBottomChatVisibilityListener(OnBottomChatVisibilityListener listener) {
        this.bottomChatVisibilityListener = listener;
    }
    
    /**
     * With no listener set, nothing happens, and the saved position and top edge are not updated
     * either.
     */
    private void setBottomChatVisibility(final float dy) {
        if (bottomChatVisibilityListener != null) {
            View firstChildView = getChildAt(0);
            final int scrollTop, newFirstVisibleItem;
            if (firstChildView == null) {
                scrollTop = 0;
            } else {
                scrollTop = firstChildView.getTop();
            }
            newFirstVisibleItem = ((GreedoLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
            // Within the same first item, a top edge moving down with negative dy means scrolling
            // back toward the start, so the chat is shown. For example, a top edge going from -40
            // to -20 with dy -20 gives true.
            if (newFirstVisibleItem == lastFirstVisible) {
                if (scrollTop > lastScrollTop && dy < 0.0f) {
                    bottomChatVisibilityListener.onBottomChatVisibilityChanged(true);
                } else if (scrollTop < lastScrollTop && dy > 0.0f) {
                    bottomChatVisibilityListener.onBottomChatVisibilityChanged(false);
                }
            } else {
                // When the first item changed, moving to an earlier item with negative dy shows
                // the chat and any positive dy hides it; other cases leave it as it is.
                if (newFirstVisibleItem < lastFirstVisible && dy < 0.0f) {
                    bottomChatVisibilityListener.onBottomChatVisibilityChanged(true);
                } else if (dy > 0.0f) {
                    bottomChatVisibilityListener.onBottomChatVisibilityChanged(false);
                }
            }
            // These saved values are what the next scroll step compares against.
            lastScrollTop = scrollTop;
            lastFirstVisible = newFirstVisibleItem;
        }
    }

    /**
     * Only forwards to the listener, without the footer checks used on the idle-scroll path.
     */
    public void loadMore() {
        if (pullLoadMoreListener != null) {
            pullLoadMoreListener.onLoadMore();
        }
    }

    public void setOnPullLoadMoreListener(OnPullLoadMoreListener onPullLoadMoreListener) {
        this.pullLoadMoreListener = onPullLoadMoreListener;
    }

    public interface OnPullLoadMoreListener {
        public void onLoadMore();
    }

    public interface OnBottomChatVisibilityListener {
        public void onBottomChatVisibilityChanged(boolean visibility);
    }
    
    public interface OnTouchScrollListener {
        public void onTouchScroll(boolean scrolling);
    }
    
    public void setOnTouchScrollListener(OnTouchScrollListener touchScrollListener) {
        this.touchScrollListener = touchScrollListener;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        NeoLog.debug("test", "canScrollVertically");
        // Only the upward direction (negative) is handled here, and only when children are laid
        // out under a GreedoLayoutManager.
        if (direction < 0 && getLayoutManager() != null && getLayoutManager() instanceof GreedoLayoutManager && getChildCount() > 0) {
            GreedoLayoutManager layoutManager = ((GreedoLayoutManager)getLayoutManager());
            int firstVisibleItems = layoutManager.findFirstVisibleItemPosition();
            NeoLog.debug("test", "firstVisibleItems=" + firstVisibleItems + "\ngetDecoratedTop" + layoutManager.getDecoratedTop(layoutManager.getChildAt(0)) );
            // The list can still move up if an earlier item exists or the first child's decorated
            // top lies above the view's top edge; otherwise the default RecyclerView answer
            // applies.
            if (firstVisibleItems > 0 || layoutManager.getDecoratedTop(layoutManager.getChildAt(0)) < 0) {
                return true;
            }
        }
        return super.canScrollVertically(direction);
    }

}
