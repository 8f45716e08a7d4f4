/*
 * Reuses the recommended-feed list for search results. It puts the search history holder in the
 * header and passes the search words to the base adapter through listArguments.
 */
package cn.dradaria.neoshare.search.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedAdapter;

public class SearchFeedAdapter extends RecommendFeedAdapter{

    public SearchFeedAdapter(Context ctx, Fragment fragment) {
        super(ctx, fragment);
        setHighlightPosition(1);
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.search_history, parent, false);
        return new SearchHistoryHolder(context, view);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, int type, int position) {
        super.bindHeader(holder, type, position);
        SearchHistoryHolder historyHolder = (SearchHistoryHolder) holder;
        // "" is passed when there is no data, which hides the heading. Otherwise the hot posts
        // heading is shown.
        historyHolder.bindHistory(this, getDataCount() <= 0 ? "" : context.getResources().getString(R.string.hot_posts));

    }

    public void setSearchWords(String words) {
        // Stored under "searchWords" in listArguments, which belongs to the base adapter. It only
        // takes effect where the base adapter reads that key.
        listArguments.putString("searchWords", words);
    }
}
