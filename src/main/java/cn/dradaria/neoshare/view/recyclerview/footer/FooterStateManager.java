package cn.dradaria.neoshare.view.recyclerview.footer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dradaria.neoshare.view.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

/**
 * The load-more footer of a list whose adapter is a {@link HeaderAndFooterRecyclerViewAdapter}:
 * added on first use, its state read and set here.
 */
public final class FooterStateManager {

    private FooterStateManager() {
    }

    public static LoadingFooter.State getFooterState(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            View footer = ((HeaderAndFooterRecyclerViewAdapter) adapter).getFooterView();
            if (footer instanceof LoadingFooter) {
                return ((LoadingFooter) footer).getState();
            }
        }
        return LoadingFooter.State.Normal;
    }

    /**
     * Sets the footer's state; in the network-error state a tap on it calls errorListener.
     */
    public static void setFooterState(Context context, RecyclerView recyclerView, LoadingFooter.State state,
            View.OnClickListener errorListener) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (!(adapter instanceof HeaderAndFooterRecyclerViewAdapter)) {
            return;
        }
        HeaderAndFooterRecyclerViewAdapter wrapper = (HeaderAndFooterRecyclerViewAdapter) adapter;
        LoadingFooter footer;
        if (wrapper.getFooterView() instanceof LoadingFooter) {
            footer = (LoadingFooter) wrapper.getFooterView();
        } else {
            footer = new LoadingFooter(context);
            wrapper.addFooterView(footer);
        }
        footer.setState(state);
        footer.setOnClickListener(state == LoadingFooter.State.NetWorkError ? errorListener : null);
    }
    /**
     * Puts a header view above the list of a recycler view whose adapter is a
     * {@link HeaderAndFooterRecyclerViewAdapter}; other adapters are left as they are.
     */
    public static void setHeaderView(RecyclerView recyclerView, View header) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            ((HeaderAndFooterRecyclerViewAdapter) adapter).addHeaderView(header);
        }
    }
}
