package cn.dradaria.neoshare.view.recyclerviewheaderfooter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items, with a last row for the loading footer when the adapter is
 * a {@link HeaderFooterAdapter}. A subclass makes and binds its item rows by overriding any one of
 * the create and bind forms below: each form hands on to the next, so the one overridden is
 * reached.
 */
public abstract class CommonRcvAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_FOOTER = Integer.MIN_VALUE;
    /** The view type of the first header row; header i has type TYPE_HEADER + i. */
    public static final int TYPE_HEADER = Integer.MIN_VALUE + 1;

    /** A row that only holds its view, e.g. a header or the footer. */
    public static class BoxViewHolder extends RecyclerView.ViewHolder {
        public BoxViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> dataList = new ArrayList<>();
    /** The same list as {@link #dataList}. */
    protected List<T> items = dataList;
    private int headerCount;

    public CommonRcvAdapter(Context context) {
        this.context = context;
        this.inflater = context == null ? null : LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public int getDataCount() {
        return dataList.size();
    }

    /** Shows these items instead of the ones before. */
    public void setData(List<T> data) {
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        if (data != null) {
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headerCount;
    }

    /** The number of header rows above the items. */
    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public boolean hasFooter() {
        return this instanceof HeaderFooterAdapter;
    }

    public boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    public boolean isFooterPosition(int position) {
        return hasFooter() && position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + dataList.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return TYPE_HEADER + position;
        }
        return isFooterPosition(position) ? TYPE_FOOTER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            context = parent.getContext();
            inflater = LayoutInflater.from(context);
        }
        if (viewType == TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        }
        if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + getHeaderCount()) {
            return onCreateHeaderViewHolder(parent, viewType - TYPE_HEADER);
        }
        return createHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return new BoxViewHolder(new View(parent.getContext()));
    }

    /** Makes the row of header {@code headerIndex} (0 for the first header). */
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerIndex) {
        return createHeaderViewHolder(parent, headerIndex);
    }

    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int headerIndex) {
        return createHeaderHolder(parent, headerIndex);
    }

    /** The last form: a header row of an empty view. */
    public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent, int headerIndex) {
        return new BoxViewHolder(new View(parent.getContext()));
    }

    public RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        return createTypeViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder createTypeViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return onCreateContentViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return onCreateDefaultHolder(parent, viewType);
    }

    /** The last form: a row of an empty view. */
    public RecyclerView.ViewHolder onCreateDefaultHolder(ViewGroup parent, int layoutId) {
        return new BoxViewHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            onBindHeaderViewHolder(holder, position, position);
            return;
        }
        if (isFooterPosition(position)) {
            return;
        }
        bindItemViewHolder(holder, getItemViewType(position), position - getHeaderCount());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty() || isFooterPosition(position) || isHeaderPosition(position)) {
            onBindViewHolder(holder, position);
            return;
        }
        onBindContentViewHolderWithPayloads(holder, getItemViewType(position), position - getHeaderCount(), payloads);
    }

    /**
     * Binds header row {@code position}; the view type that the header forms take is the same
     * header index.
     */
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        bindHeaderViewHolder(holder, viewType, position);
    }

    public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        bindHeader(holder, viewType, position);
    }

    /** The last form: binds nothing. */
    public void bindHeader(RecyclerView.ViewHolder holder, int viewType, int position) {
    }

    /** Binds the item at the position among the items (headers left out). */
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        bindItem(holder, viewType, position);
    }

    public void bindItem(RecyclerView.ViewHolder holder, int viewType, int position) {
        onBindItemHolder(holder, viewType, position);
    }

    public void onBindItemHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        onBindItemViewHolder(holder, viewType, position);
    }

    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        onBindContentViewHolder(holder, viewType, position);
    }

    /** The last form: binds nothing. */
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
    }

    public void onBindContentViewHolderWithPayloads(RecyclerView.ViewHolder holder, int viewType, int position,
                                                    List<Object> payloads) {
        onBindItemViewHolder(holder, viewType, position, payloads);
    }

    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position, List<Object> payloads) {
        bindItemViewHolder(holder, viewType, position);
    }
}
