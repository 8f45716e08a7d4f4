package org.lasque.tusdk.core.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Stand-in for TuSDK's table view: a horizontal RecyclerView over a list of items, each shown in a
 * cell inflated from one layout, with one selected position and a click delegate.
 */
public class TuSdkTableView<T, V extends View> extends RecyclerView {
    /** Told of a click on an item's cell. */
    public interface TuSdkTableViewItemClickDelegate<T, V> {
        void onTableViewItemClick(T item, V itemView, int position);
    }

    private List<T> modeList;
    private int cellLayoutId;
    private int selectedPosition = -1;
    private TuSdkTableViewItemClickDelegate<T, V> itemClickDelegate;
    private LinearLayoutManager sdkLayoutManager;

    public TuSdkTableView(Context context) {
        super(context);
        loadView();
    }

    public TuSdkTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadView();
    }

    public TuSdkTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadView();
    }

    public void loadView() {
    }

    public LinearLayoutManager getSdkLayoutManager() {
        if (sdkLayoutManager == null) {
            sdkLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        }
        return sdkLayoutManager;
    }

    public List<T> getModeList() {
        return modeList;
    }

    public void setCellLayoutId(int cellLayoutId) {
        this.cellLayoutId = cellLayoutId;
    }

    public void setItemClickDelegate(TuSdkTableViewItemClickDelegate<T, V> itemClickDelegate) {
        this.itemClickDelegate = itemClickDelegate;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void changeSelectedPosition(int position) {
        selectedPosition = position;
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    protected void onViewCreated(V cellView, ViewGroup parent, int viewType) {
    }

    protected void onViewBinded(V cellView, int dataIndex) {
    }

    /** Shows the items again. */
    public void reloadData() {
        if (getAdapter() == null) setAdapter(new Adapter<ViewHolder>() {
            @Override
            @SuppressWarnings("unchecked")
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                V cell = (V) LayoutInflater.from(parent.getContext()).inflate(cellLayoutId, parent, false);
                onViewCreated(cell, parent, viewType);
                return new ViewHolder(cell) {
                };
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onBindViewHolder(final ViewHolder holder, int position) {
                final V cell = (V) holder.itemView;
                onViewBinded(cell, position);
                cell.setOnClickListener(v -> {
                    int index = holder.getAdapterPosition();
                    if (itemClickDelegate != null && index >= 0) {
                        itemClickDelegate.onTableViewItemClick(modeList.get(index), cell, index);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return modeList == null ? 0 : modeList.size();
            }
        });
        else getAdapter().notifyDataSetChanged();
    }
}
