/*
 * A RecyclerView that asks a listener for more data when scrolling stops near the end of the list.
 * It does so only if the footer of its HeaderFooterAdapter is not already loading or finished.
 * Every constructor installs the scroll listener. On each idle state it measures how close the
 * list is to its end for the current layout manager and calls loadMore. loadMore reads the footer
 * state before notifying the listener. The footer setters forward to the stored adapter and do
 * nothing until an adapter has been set.
 */
package cn.dradaria.neoshare.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;

public class NeoMoreRecyclerView extends RecyclerView {
    private OnLoadMoreListener loadMoreListener;
    private static final String TAG = NeoMoreRecyclerView.class.getSimpleName();
    private HeaderFooterAdapter footerAdapter;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public NeoMoreRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }

    public NeoMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public NeoMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Null is accepted and clears footerAdapter. Any other adapter type throws before
        // super.setAdapter runs, so the view keeps its previous adapter.
        if (adapter != null && !(adapter instanceof HeaderFooterAdapter)) {
            throw new RuntimeException("NeoMoreRecyclerView's adapter must implement IMoreFooter interface");
        }

        this.footerAdapter = (HeaderFooterAdapter) adapter;
        super.setAdapter(adapter);
    }

    /**
     * 设置RecyclerView滚动监听
     */
    private void initScrollListener(){
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The end check runs only once scrolling settles, so a fling is evaluated once
                // when it stops rather than on every frame.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LayoutManager layoutManager = getLayoutManager();
                    // GridLayoutManager must be tested before LinearLayoutManager because it is a
                    // subclass; reversing the order would send grids down the linear branch.
                    if (layoutManager instanceof GridLayoutManager) {
                        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                        // Despite its name, this holds the total item count. Example: with 20
                        // items, first visible position 12 and 8 attached children, 8 + 12 >= 20,
                        // so loadMore runs. The > 0 test skips a list resting at its top, which
                        // includes one that fits on screen (position 0) and an empty one (-1).
                        int lastVisibleItemPosition = gridLayoutManager.getItemCount();
                        int firstCompletelyVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                        if (getChildCount() + firstCompletelyVisibleItemPosition >= lastVisibleItemPosition && firstCompletelyVisibleItemPosition>0) {
                            loadMore();
                        }
                    } else if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                        int lastVisibleItemPosition = linearLayoutManager.getItemCount();
                        int firstCompletelyVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                        if (getChildCount() + firstCompletelyVisibleItemPosition >= lastVisibleItemPosition && firstCompletelyVisibleItemPosition>0) {
                            loadMore();
                        }
                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                        int lastVisibleItemPosition = staggeredGridLayoutManager.getItemCount();
                        // The array gets one slot per span, filled with each span's first visible
                        // position. The smallest of these is then used as the list's first
                        // position.
                        int[] lastPositions = staggeredGridLayoutManager.findFirstVisibleItemPositions(new int[staggeredGridLayoutManager.getSpanCount()]);
                        int firstCompletelyVisibleItemPosition = getMinPosition(lastPositions);
                        if (getChildCount() + firstCompletelyVisibleItemPosition >= lastVisibleItemPosition &&  firstCompletelyVisibleItemPosition>0) {
                            loadMore();
                        }
                    }
                }
           }
        });
    }

    /**
     * Returns the smallest entry, for example {4, 2, 5} gives 2. An empty array returns
     * Integer.MAX_VALUE.
     */
    private int getMinPosition(int[] positions) {
        int size = positions.length;
        int minPosition = Integer.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            minPosition = Math.min(minPosition, positions[i]);
        }
        return minPosition;
    }

    /**
     * Returns 0 when there is no layout manager or when it is a StaggeredGridLayoutManager, since
     * only linear and grid managers are queried.
     */
    public int getFirstItemPosition(){
        int firstItem = 0;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            firstItem = gridLayoutManager.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstItem = linearLayoutManager.findFirstVisibleItemPosition();
        }
        return firstItem;
    }


    /**
     * Nothing happens without an adapter or a loading footer. Because this only reads the state,
     * the listener is called again on every later idle at the end until the state moves to
     * Loading, TheEnd or THeEndMargin, for example through setFooterLoading.
     */
    private void loadMore() {
        if (footerAdapter != null && footerAdapter.getLoadingFooter() != null) {
            LoadingFooter.State state = footerAdapter.getLoadingFooter().getState();
            NeoLog.d(TAG, "loadMore state: " + state.name());
            if (state == LoadingFooter.State.TheEnd || state == LoadingFooter.State.Loading || state == LoadingFooter.State.THeEndMargin) {
                return;
            }
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        }
    }

    /**
     * Replaces any previous listener; null stops load-more callbacks while footer checks still
     * run.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * 复位加载更多控件
     */
    public void resetFooter() {
        // This and the other footer setters below are silent no-ops until setAdapter has stored a
        // HeaderFooterAdapter.
        if (footerAdapter != null) {
            NeoLog.d(TAG,"resetFooter");
            footerAdapter.resetFooter();
        }
    }

    public void resetFooterNormal() {
        if (footerAdapter != null) {
            NeoLog.d(TAG,"resetFooterNormal");
            footerAdapter.resetFooterNormal();
        }
    }

    /**
     * 设置加载更多已加载完成
     */
    public void setFooterTheEnd(){
        if (footerAdapter!=null){
            NeoLog.d(TAG, "setFooterTheEnd");
            footerAdapter.setFooterTheEnd();
        }
    }

    public void setFooterLoading(){
        if (footerAdapter!=null){
            NeoLog.d(TAG, "setFooterLoading");
            footerAdapter.setFooterLoading();
        }
    }

    public void setFooterNetWorkError(){
        if (footerAdapter!=null){
            NeoLog.d(TAG, "setFooterNetWorkError");
            footerAdapter.setFooterNetWorkError();
        }
    }

}
