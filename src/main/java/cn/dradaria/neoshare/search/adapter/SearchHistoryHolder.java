/*
 * A header view holder that shows stored search keywords in a grid with a clear button, plus an
 * optional heading line. bindHistory reloads the history from SearchHistoryStore on each bind, so
 * the view always matches what was last saved. Clearing saves an empty list, empties the grid and
 * asks the owning adapter to redraw, which rebinds this header.
 */
package cn.dradaria.neoshare.search.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.utils.SearchHistoryStore;
import cn.dradaria.neoshare.view.NoScrollGridView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryHolder extends RecyclerView.ViewHolder {

    private LinearLayout historyView;
    private NoScrollGridView historyGrid;
    private TextView clearButton;
    private TextView recommendText;
    private Context context;
    /**
     * Replaced on every bindHistory. The clear listener uses whatever adapter the latest bind
     * created.
     */
    private KeywordGridAdapter keywordAdapter;

    public SearchHistoryHolder(Context context, View view) {
        super(view);
        this.context = context;
        historyView = (LinearLayout) view.findViewById(R.id.history_view);
        historyGrid = (NoScrollGridView) view.findViewById(R.id.history_gridview);
        clearButton = (TextView) view.findViewById(R.id.clear_btn);
        recommendText = (TextView) view.findViewById(R.id.recommend_text);
    }

    public void bindHistory(final BaseRecyclerAdapter adapter, String recommendContent) {
        final List<String> history = SearchHistoryStore.loadSearchHistory();
        keywordAdapter = new KeywordGridAdapter(context, history, 6);
        historyGrid.setAdapter(keywordAdapter);
        // Null or empty history hides the whole history section with GONE, so it takes no space.
        if (history != null && history.size() > 0) {
            historyView.setVisibility(View.VISIBLE);
        } else {
            historyView.setVisibility(View.GONE);
        }

        // A null or empty heading hides the label. Both adapters pass "" when their lists have no
        // data.
        if (TextUtils.isEmpty(recommendContent)) {
            recommendText.setVisibility(View.GONE);
        } else {
            recommendText.setVisibility(View.VISIBLE);
            recommendText.setText(recommendContent);
        }

        clearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, SearchHistoryHolder.class);
                        // This new local list shadows the loaded history. Saving it replaces the
                        // stored history with an empty list, and the grid is then given the same
                        // empty list.
                        ArrayList<String> history = new ArrayList<String>();
                        SearchHistoryStore.saveSearchHistory(history);
                        keywordAdapter.setKeywords(history);
                        // Redraws the whole list. The header rebinds, reloads the now-empty
                        // history and hides its section.
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
