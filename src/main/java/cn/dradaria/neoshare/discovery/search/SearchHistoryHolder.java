/*
 * Shows the saved search history as a grid, with an optional heading, above the result list, and
 * lets the user wipe that history. Each bind reloads the history from SearchHistoryStore and
 * builds a fresh grid adapter. Clearing saves an empty list and asks the outer list adapter to
 * refresh, which rebinds this header.
 */
package cn.dradaria.neoshare.discovery.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.utils.SearchHistoryStore;
import cn.dradaria.neoshare.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryHolder extends RecyclerView.ViewHolder {
    private LinearLayout historyView;
    private NoScrollGridView historyGrid;
    private SearchHistoryGridAdapter historyAdapter;
    private TextView recommendText;
    private TextView clearButton;
    private Context context;
    public SearchHistoryHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        historyView = (LinearLayout) itemView.findViewById(R.id.history_view);
        historyGrid = (NoScrollGridView) itemView.findViewById(R.id.history_gridview);
        clearButton = (TextView) itemView.findViewById(R.id.clear_btn);
        recommendText = (TextView) itemView.findViewById(R.id.recommend_text);
    }

    /**
     * Reloads the history on every call, so the header follows the store whenever the outer
     * adapter refreshes. A null or empty history hides the whole history block. An empty title
     * hides the heading; any other title is shown as given.
     */
    public final void bind(final BaseRecyclerAdapter adapter, String title) {
        List<String> historyList = SearchHistoryStore.load();
        historyAdapter = new SearchHistoryGridAdapter(context, historyList);
        historyGrid.setAdapter(historyAdapter);

        if (historyList != null && historyList.size() > 0) {
            historyView.setVisibility(View.VISIBLE);
        } else {
            historyView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(title)) {
            recommendText.setVisibility(View.GONE);
        } else {
            recommendText.setVisibility(View.VISIBLE);
            recommendText.setText(title);
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clearing the history means storing an empty list
                ArrayList<String> historyList = new ArrayList<String>();
                SearchHistoryStore.save(historyList);
                // The grid is emptied at once, without waiting for the next bind to rebuild its
                // adapter.
                historyAdapter.setData(historyList);
                // Refreshing the outer adapter rebinds this header, and that rebind reloads from
                // the store, so the block's visibility follows the cleared history.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
