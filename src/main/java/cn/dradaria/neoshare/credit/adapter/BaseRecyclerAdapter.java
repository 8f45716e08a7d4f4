package cn.dradaria.neoshare.credit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;

import java.util.List;

/**
 * Adapter with a loading footer; every footer-state call does nothing until the footer view holder
 * has been created.
 */
public class BaseRecyclerAdapter<T> extends CommonRcvAdapter<T> implements HeaderFooterAdapter {

    /** Header row i has the view type TYPE_HEADER + i; its create and bind forms get -i. */
    public static final int TYPE_HEADER = Integer.MIN_VALUE / 2;

    private LoadingFooter footer;
    private int headerCount;
    private boolean footerShown;

    public BaseRecyclerAdapter(Context context) {
        super(context);
    }

    /** Rows before the items, made and bound by the header forms below. */
    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
        notifyDataSetChanged();
    }

    @Override
    public int getHeaderCount() {
        return headerCount;
    }

    /** Adds the loading footer row after the items. */
    public void initFooter() {
        footerShown = true;
    }

    public void init() {
        initFooter();
    }

    public void initData() {
        initFooter();
    }

    public void initAdapter() {
        initFooter();
    }

    @Override
    public boolean hasFooter() {
        return footerShown;
    }

    public List<T> getItems() {
        return items;
    }

    public int getDataItemCount() {
        return dataList.size();
    }

    public int getDataListSize() {
        return dataList.size();
    }

    /** Redraws the item at this index among the items. */
    public void notifyDataItemChanged(int position) {
        notifyItemChanged(position + getHeaderCount());
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? TYPE_HEADER + position : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + headerCount) {
            return createHeaderViewHolder(parent, TYPE_HEADER - viewType);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        return onCreateHeaderViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return createHeaderHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent, int headerType) {
        return createHistoryViewHolder(parent, headerType);
    }

    /** The last header form: a row of an empty view. */
    public RecyclerView.ViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        return new BoxViewHolder(new View(parent.getContext()));
    }

    /**
     * A row that holds a view the subclass was given (a header or the footer), for a subclass
     * that gives those rows view types of its own; here, a row of an empty view.
     */
    public RecyclerView.ViewHolder onCreateBoxViewHolder(ViewGroup parent, int viewType) {
        return new BoxViewHolder(new View(parent.getContext()));
    }

    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /** Hands on to the list adapter's item forms (onCreateItemViewHolder, onCreateItemHolder). */
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    /**
     * Binds a header with the header forms and an item with the item forms; rows are bound from
     * here only, so a form may call {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (isFooterPosition(position)) {
            return;
        }
        if (isHeaderPosition(position)) {
            bindHeader(holder, -position, position);
        } else if (payloads == null || payloads.isEmpty()) {
            bindItemViewHolder(holder, getItemViewType(position), position - getHeaderCount());
        } else {
            onBindContentViewHolderWithPayloads(holder, getItemViewType(position), position - getHeaderCount(), payloads);
        }
    }

    /** The base's own part of binding a row: none. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public void bindHeader(RecyclerView.ViewHolder holder, int type, int position) {
        onBindHeaderViewHolder(holder, type, position);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        bindHeaderViewHolder(holder, position, viewType);
    }

    /** The last header form: binds nothing. */
    public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position, int itemType) {
    }

    /** The item forms of the base go on here, after the common ones, so a subclass's form is reached. */
    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        onBindViewHolder(holder, viewType, position);
    }

    /** The last item form: binds nothing. */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position, List<Object> payloads) {
        onBindItemPayloads(holder, viewType, position, payloads);
    }

    public void onBindItemPayloads(RecyclerView.ViewHolder holder, int viewType, int position, List<Object> payloads) {
        bindItemViewHolder(holder, viewType, position, payloads);
    }

    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position, List<Object> payloads) {
        onBindViewHolder(holder, viewType, position, payloads);
    }

    /** Binds an item again for these payloads: the whole item, unless a subclass does less. */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int viewType, int position, List<Object> payloads) {
        bindItemViewHolder(holder, viewType, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        // The footer is replaced each time a footer holder is created, so state calls reach only
        // the newest one.
        footer = new LoadingFooter(getContext());

        ViewHolder holder = new ViewHolder(footer);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (!(params instanceof StaggeredGridLayoutManager.LayoutParams) && parent instanceof RecyclerView
                && ((RecyclerView) parent).getLayoutManager() instanceof StaggeredGridLayoutManager) {
            params = ((RecyclerView) parent).getLayoutManager().generateDefaultLayoutParams();
            holder.itemView.setLayoutParams(params);
        }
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
