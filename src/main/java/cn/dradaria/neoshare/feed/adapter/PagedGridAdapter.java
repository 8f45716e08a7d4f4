/*
 * Adapts a flat list of items to rows that each hold a fixed number of columns, so a plain list
 * view shows a grid. Subclasses supply the item count, create one item view and bind an item into
 * it. This class groups the items into rows and hides the cells past the end of the data.
 */
package cn.dradaria.neoshare.feed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;

public abstract class PagedGridAdapter extends BaseAdapter {
    private int backgroundRes = -1;
    protected int columnCount;
    protected final Context context;
    private boolean useHeader = false;

    public PagedGridAdapter(Context context, int columnCount) {
        this(context, columnCount, false);
    }

    public PagedGridAdapter(Context context, int columnCount, boolean useHeader) {
        this.context = context;
        this.columnCount = columnCount;
        this.useHeader = useHeader;
    }

    protected abstract int getDataSize();

    protected abstract void bindItemView(int pos, View itemView);

    protected abstract View createItemView();

    @Override
    public final int getCount() {
        LogUtil2.logDebugTag("HorizontalListAdapter", "getCount=" + (getDataSize()) / (columnCount));
        // Rounds up so a partial last row still counts: 7 items in 3 columns give ceil(2.33) = 3
        // rows, while the log line shows the integer division, 2. columnCount must be positive.
        return (int) Math.ceil((float) getDataSize() / columnCount);
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup cellView) {
        LogUtil2.logDebugTag("HorizontalListAdapter", "getView");
        // A new row gets columnCount item views, each with weight 1 so the cells share the width
        // evenly. Recycled rows keep their cells, and the header layout is chosen only at
        // inflation.
        if (convertView == null) {
            if (useHeader) {
                convertView = (LinearLayout) LayoutInflater.from(context).inflate(
                        R.layout.gridfragment_list_item_has_head, null);
            } else {
                convertView = (LinearLayout) LayoutInflater.from(context).inflate(
                        R.layout.gridfragment_list_item, null);
            }

            for (int i = 0; i < columnCount; i++) {
                View itemView = createItemView();
                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                ((LinearLayout) convertView).addView(itemView);
            }
            if (backgroundRes != -1) {
                convertView.setBackgroundResource(backgroundRes);
            }
        }
        final int start = position * columnCount;
        int end = start + columnCount;
        LogUtil2.logDebugTag("HorizontalListAdapter", "getView,start=" + start + ";end=" + end);
        // Row p covers items p*columnCount up to p*columnCount+columnCount-1; with 7 items and 3
        // columns, row 2 binds item 6 and makes cells 7 and 8 INVISIBLE, which keeps their width
        // so the bound cell does not stretch.
        for (int i = start; i < end; i++) {
            int col = i % columnCount;
            View itemView = ((LinearLayout) convertView).getChildAt(col);

            if (i < getDataSize()) {
                itemView.setVisibility(View.VISIBLE);
                LogUtil2.logDebugTag("HorizontalListAdapter", "bindItemView");
                bindItemView(i, itemView);
            } else {
                itemView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

}
