/*
 * Fills a RecyclerView with circle search results below one search-history header. The header
 * shows stored keywords and a heading that appears only once data exists. Each row shows a cover,
 * name, creator, member count and divider. Tapping a row opens the circle detail screen and sends
 * the click to EventTracker, together with the time since markSearchStart was last called. That
 * duration is kept in searchStartTime and is used up by the first tracked click.
 */
package cn.dradaria.neoshare.search.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class SearchCircleAdapter extends BaseRecyclerAdapter<CircleItem> {
    /**
     * Milliseconds of the last markSearchStart call, or 0 when none is pending. The first tracked
     * click afterwards reads it and resets it to 0.
     */
    private long searchStartTime;
    public SearchCircleAdapter(Context ctx) {
        super(ctx);
        // Reserves one header slot, which createHeaderViewHolder fills with the search history
        // view.
        setHeaderCount(1);
        initFooter();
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
        // With no data the heading text is "", and SearchHistoryHolder hides the heading for an
        // empty string. Otherwise the hot circles heading is shown.
        historyHolder.bindHistory(this, getDataCount() <= 0 ? "" : context.getResources().getString(R.string.hot_circle));

    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_search_circle, parent, false);
        // Forces an opaque white row background, whatever background the layout sets.
        view.setBackgroundColor(Color.parseColor("#ffffffff"));
        return new CircleViewHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int viewType, final int position) {
        super.bindItem(holder, viewType, position);
        // Holders are recycled, so every field below must be overwritten on each bind, or a row
        // would show an earlier circle's values.
        final CircleItem item = items.get(position);
        final Circle circle = item.getCircle();
        CircleViewHolder viewHolder = (CircleViewHolder) holder;
        ImageLoader.INSTANCE
                .displayImage(context, viewHolder.coverView, circle.getCover(), null, null);
        viewHolder.nameView.setText(circle.getName());
        // Creator text is set only when a creator exists. Otherwise the view is cleared.
        if (circle.getCreator() != null) {
            viewHolder.creatorView.setText(
                    context.getString(R.string.circle_creator_formater, circle.getCreator()
                            .getDisplayName()));
        } else {
            viewHolder.creatorView.setText("");
        }

        viewHolder.memberCountView.setText(
                context.getString(R.string.circle_member_count, circle.getTotalUserCount()));

        // The listener keeps item, circle and position as they were at bind time, so a click
        // reports the row as it was last bound.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, SearchCircleAdapter.class);
                Intent intent = new Intent(context, CircleDetailActivity.class);
                intent.putExtra("circle_id", circle.getCircleId());
                intent.putExtra("source", "search");
                context.startActivity(intent);
                // The bound position is passed to trackCircleClick, which turns it into a 1-based
                // rank.
                trackCircleClick(System.currentTimeMillis(), item.getCircleId(), item.getCircleName(), position, "detail");
            }
        });

        // The last row hides its divider with INVISIBLE rather than GONE, so it keeps its space
        // and row heights stay equal.
        if (position == items.size() - 1) {
            viewHolder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        }
    }

    class CircleViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView creatorView;
        TextView memberCountView;
        View dividerView;

        public CircleViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.iv_circle_cover);
            nameView = (TextView) itemView.findViewById(R.id.tv_circle_name);
            creatorView = (TextView) itemView.findViewById(R.id.tv_circle_creator);
            memberCountView = (TextView) itemView.findViewById(R.id.tv_circle_member_count);
            dividerView = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Reports only when the context is a SearchActivity. The duration runs from markSearchStart to
     * the click. For example, a start at 10000 ms and a click at 12500 ms give 2500, and the start
     * is then cleared, so a second click reports 0. A non-empty keyword is tracked as a search
     * click, otherwise as a recommendation click. Position is sent 1-based, so the first row is 1.
     */
    private void trackCircleClick(long clickTime, String circleId, String circleName, int position, String clickType) {
        if (context instanceof SearchActivity) {
            String keyword = ((SearchActivity) context).getKeyword();
            long duration = 0;
            if (searchStartTime != 0) {
                duration = clickTime - searchStartTime;
                searchStartTime = 0;
            }

            if (!TextUtils.isEmpty(keyword)) {
                EventTracker.SearchEvents.trackSearchClick(context, keyword, circleId, circleName, position+1,
                        "nubiaNeoShare.discover.search.circle", clickType, "noIntervention", duration);
            } else {
                EventTracker.SearchEvents.trackRecommendClick(context, circleId, circleName, position+1,
                        "nubiaNeoShare.discover.search.circle", clickType, "noIntervention", duration);
            }
        }
    }

    /**
     * Call this when a search starts; otherwise the next click reports a duration of 0.
     */
    public void markSearchStart() {
        searchStartTime = System.currentTimeMillis();
    }
}
