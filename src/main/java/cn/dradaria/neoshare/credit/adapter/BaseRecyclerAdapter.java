package cn.dradaria.neoshare.credit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;

/**
 * Adapter with a loading footer; every footer-state call does nothing until the footer view holder
 * has been created.
 */
public class BaseRecyclerAdapter<T> extends CommonRcvAdapter<T> implements HeaderFooterAdapter {

    private LoadingFooter footer;

    public BaseRecyclerAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        // The footer is replaced each time a footer holder is created, so state calls reach only
        // the newest one.
        footer = new LoadingFooter(getContext());

        ViewHolder holder = new ViewHolder(footer);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // In a staggered grid the footer spans all columns instead of sitting in one.
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
        }
        return holder;
    }

    @Override
    public LoadingFooter getLoadingFooter() {
        return footer;
    }

    @Override
    public void hideFooter() {
        if (getLoadingFooter() != null) {
            getLoadingFooter().setState(LoadingFooter.State.HIDE);
        }
    }

    @Override
    public void showFooterNormal() {
        if (getLoadingFooter() != null) {
            getLoadingFooter().setState(LoadingFooter.State.Normal);
        }
    }

    @Override
    public void showFooterLoading() {
        if (getLoadingFooter() != null) {
            getLoadingFooter().setState(LoadingFooter.State.Loading);
        }
    }

    @Override
    public void showFooterEnd() {
        if (getLoadingFooter() != null) {
            getLoadingFooter().setState(LoadingFooter.State.TheEnd);
        }
    }

    @Override
    public void showFooterNetworkError() {
        if (getLoadingFooter() != null) {
            getLoadingFooter().setState(LoadingFooter.State.NetWorkError);
        }
    }

    /**
     * Ignored while the footer does not yet exist.
     */
    public void setFooterState(LoadingFooter.State state) {
        if (getLoadingFooter() != null) {
            getLoadingFooter().setState(state);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
