/*
 * Feed rows come from RecommendFeedAdapter. This subclass only adds the search-history header,
 * whose hot-posts title is shown only when the list has items.
 */
package cn.dradaria.neoshare.discovery.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.RecommendFeedAdapter;

public class SearchFeedAdapter extends RecommendFeedAdapter {

    public SearchFeedAdapter(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(XApplication.getContext())
                .inflate(R.layout.search_history, viewGroup, false);
        return new SearchHistoryHolder(context, view);
    }

    @Override
    public final void onBindHeaderViewHolder(RecyclerView.ViewHolder headerHolder, int position, int type) {
        super.onBindHeaderViewHolder(headerHolder, position, type);
        // With no feed items, the title is blank so that no heading appears above an empty list.
        int total = getDataCount();
        String result = total > 0 ? context.getResources().getString(R.string.hot_posts) : "";
        ((SearchHistoryHolder) headerHolder).bind(this, result);
    }
}
