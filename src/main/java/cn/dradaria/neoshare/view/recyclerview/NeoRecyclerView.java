/*
 * A RecyclerView that wraps whatever adapter it is given in a single
 * HeaderAndFooterRecyclerViewAdapter. It also tracks accumulated vertical scroll to expose atTop.
 * When EndlessRecyclerOnScrollListener reports the next page, the load-more listener fires, unless
 * the footer state read through FooterStateManager is Loading, TheEnd or FooterHide, or a
 * PullRefreshLayout parent is refreshing. Every footer setter funnels through setFooterState into
 * FooterStateManager with the application context. An external listener receives the internal
 * listener's onScrolled calls.
 */
package cn.dradaria.neoshare.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.footer.FooterStateManager;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

/**
 * 该type的item扩展了加载更多footview，和parent一起组成下拉刷新控件。
 */
public class NeoRecyclerView extends RecyclerView {
    private OnEndReachedListener loadMoreListener;
    private static final String TAG = NeoRecyclerView.class.getSimpleName();
    private HeaderAndFooterRecyclerViewAdapter headerAndFooterAdapter;
    /**
     * Only onScrolled is forwarded to this listener; scroll state changes are not.
     */
    private RecyclerView.OnScrollListener scrollListener;

    public NeoRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }

    public NeoRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();

    }

    public NeoRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    public void setExternalScrollListener(RecyclerView.OnScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Running sum of every dy since construction; it is never reset, including when the adapter
     * changes. Example: scrolling down 120 then up 120 returns it to 0, so atTop becomes true
     * again.
     */
    private int scrollY = 0;
    public boolean atTop = true;

    private void initScrollListener() {
        addOnScrollListener(new EndlessRecyclerOnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollY = scrollY + dy;
                NeoLog.d("test", "currentY=" + scrollY);

                // Any sum at or below 0 counts as top, so overscrolled negative totals also report
                // atTop.
                if (scrollY > 0) {
                    atTop = false;
                } else {
                    atTop = true;
                }

                if (scrollListener != null) {
                    scrollListener.onScrolled(recyclerView, dx, dy);
                }
            }

            @Override
            public void onLoadNextPage(View view) {
                super.onLoadNextPage(view);

                LoadingFooter.State currentState = FooterStateManager.getFooterState(NeoRecyclerView.this);

                // These states mean a request is in flight, nothing remains, or the footer is
                // hidden, so a repeated end-of-list signal is dropped.
                if (currentState == LoadingFooter.State.Loading || currentState == LoadingFooter.State.TheEnd || currentState == LoadingFooter.State.FooterHide) {
                    LogUtil2.logCtError(TAG, "the state is Loading, just wait..");
                    return;
                }

                //如果被父布局监听下拉刷新，则不进loadmore操作
                if (getParent() instanceof PullRefreshLayout) {
                    if (((PullRefreshLayout)getParent()).isRefreshing()) {
                        LogUtil2.logCtError(TAG, "the state is Refreshing, just wait..");
                        return;
                    }
                }

                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The wrapper is created once and reused. Each call swaps only its inner adapter, and
        // super always receives the wrapper, so getAdapter returns
        // HeaderAndFooterRecyclerViewAdapter.
        if (headerAndFooterAdapter == null) {
            headerAndFooterAdapter = new HeaderAndFooterRecyclerViewAdapter();
        }

        headerAndFooterAdapter.setAdapter(adapter);
        super.setAdapter(headerAndFooterAdapter);
    }

    /**
     * 隐藏加载更多控件
     */
    public void hideFooter() {
        setFooterState(LoadingFooter.State.HIDE);
    }

    /**
     * 设置加载更多normal
     */
    public void setFooterNormal() {
        setFooterState(LoadingFooter.State.Normal);
    }

    /**
     * 设置加载更多已加载完成
     */
    public void setFooterTheEnd() {
        setFooterState(LoadingFooter.State.TheEnd);
    }

    public void setFooterHide() {
        setFooterState(LoadingFooter.State.FooterHide);
    }

    public void setFooterLoading() {
        setFooterState(LoadingFooter.State.Loading);
    }

    public void setFooterNetWorkError() {
        setFooterState(LoadingFooter.State.NetWorkError);
    }

    private void setFooterState(LoadingFooter.State state) {
        // Uses the application context rather than the view's own context, and passes null as the
        // final argument.
        FooterStateManager.setFooterState(XApplication.getContext(), NeoRecyclerView.this, state, null);
    }

    public void setOnLoadMoreListener(OnEndReachedListener listener) {
        this.loadMoreListener = listener;
    }

    public interface OnEndReachedListener {
        public void onLoadMore();
    }

}
