/*
 * Binds circle search results. A search-history header shows the hot-circle title only when there
 * are rows, and each row shows the cover, name, creator and member count. Tapping a row opens
 * CircleDetailActivity and appends a ClickTrace to clickTraces. SearchCircleFragment returns that
 * list from getMonitorInfo, and the base fragment reports and clears it.
 */
package cn.dradaria.neoshare.discovery.search;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.Circle;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.CircleItem;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SearchCircleAdapter extends BaseRecyclerAdapter<CircleItem> {
    /**
     * Public so that SearchCircleFragment can hand this list to the base reporting, which clears
     * it after sending.
     */
    public ArrayList<ClickTrace> clickTraces = new ArrayList<>();

    public SearchCircleAdapter(Context context) {
        super(context);
        setMode(1);
        init();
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
        int total = getDataCount();
        // With no rows, the header title is blank instead of showing a heading with nothing under
        // it.
        String result = total > 0 ? context.getResources().getString(R.string.hot_circle) : "";
        ((SearchHistoryHolder) headerHolder).bind(this, result);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_search_circle, parent, false);
        return new CircleViewHolder(itemView);
    }

    @Override
    public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, final int dataPosition) {
        super.onBindItemViewHolder(holder, position, dataPosition);
        // Data is looked up by dataPosition. The same index is stored in the click trace.
        final CircleItem item = items.get(dataPosition);
        final Circle circle = item.getCircle();
        CircleViewHolder circleViewHolder = (CircleViewHolder) holder;
        ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();
        XApplication.getContext();
        imageLoader.displayImage(circle.getCover(), circleViewHolder.coverView, CommonUtils.getCoverImageOptions(), null);

        circleViewHolder.nameView.setText(circle.getCircleName());
        // The creator may be missing. The text is cleared in that case because a recycled holder
        // would otherwise keep the previous row's name.
        if (circle.getCreator() != null) {
            circleViewHolder.creatorView.setText(context.getString(R.string.circle_creator_formater,
                    circle.getCreator().getDisplayName()));
        } else {
            circleViewHolder.creatorView.setText("");
        }
        circleViewHolder.memberCountView.setText(context.getString(R
                .string.circle_member_count, circle.getTotalUserCount()));
        circleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleDetailActivity.class);
                intent.putExtra("circle_id", circle.getCircleId());
                context.startActivity(intent);
                long eventTime = System.currentTimeMillis();
                // dataPosition is zero-based, and reportMonitor adds 1. The click type is always
                // "detail".
                ClickTrace clickTrace = new ClickTrace(eventTime, dataPosition
                        , circle.getCircleId(), "detail");
                // Only the first click after a search gets an interval. For example, a search at
                // 1000 ms and a click at 3500 ms record 2500, then the static time is reset to 0.
                long lastTime = SearchBaseFragment.lastSearchTime;
                if (lastTime != 0) {
                    clickTrace.setIntervalTime(eventTime - lastTime);
                    SearchBaseFragment.lastSearchTime = 0;
                }
                clickTraces.add(clickTrace);
                AppLog.i("SearchCircleAdapter", "clickArray: " + clickTraces.toString());
            }
        });
    }

    final class CircleViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView creatorView;
        TextView memberCountView;

        public CircleViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.iv_circle_cover);
            nameView = (TextView) itemView.findViewById(R.id.tv_circle_name);
            creatorView = (TextView) itemView.findViewById(R.id.tv_circle_creator);
            memberCountView = (TextView) itemView.findViewById(R.id.tv_circle_member_count);
        }
    }
}
