/*
 * Lists topic search results under the shared search-history header, showing each topic's cover,
 * name, attendee count and home circle. Tapping a row opens the topic detail screen and appends a
 * ClickTrace to labels. SearchTopicFragment stamps those records with an event id and reads them
 * for reporting.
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
import cn.dradaria.neoshare.circle.CircleTopic;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;

import java.util.ArrayList;

public class SearchTopicAdapter extends BaseRecyclerAdapter<CircleTopic> {

    final class TopicViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView userCountView;
        TextView circleView;

        public TopicViewHolder(View itemView) {
            super(itemView);

            coverView = (ImageView) itemView.findViewById(R.id.img);
            titleView = (TextView) itemView.findViewById(R.id.txt_topic);
            userCountView = (TextView) itemView.findViewById(R.id.txt_topic_usercount);
            circleView = (TextView) itemView.findViewById(R.id.txt_from_circle);
        }
    }

    /**
     * Topic click records, read directly by SearchTopicFragment.
     */
    public ArrayList<ClickTrace> labels = new ArrayList<>();

    public SearchTopicAdapter(Context context) {
        super(context);
        // The header slot holds the search-history view built in onCreateHeaderViewHolder.
        enableHeader();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(
                XApplication.getContext()).inflate(R.layout.search_history, parent, false);
        return new SearchHistoryHolder(context, v);
    }

    @Override
    public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        super.onBindHeaderViewHolder(holder, viewType, position);
        // No results gives an empty title, so the holder hides its heading; otherwise it shows the
        // hot-topic string.
        String description = getDataCount() <= 0 ? "" : context.getResources().getString(R.string.hot_topic);
        ((SearchHistoryHolder)holder).bind(this, description);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(XApplication.getContext());
        final View view = from.inflate(R.layout.search_topic_list_item, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, final int position) {
        super.onBindItemViewHolder(holder, viewType, position);
        TopicViewHolder vh = (TopicViewHolder) holder;
        final CircleTopic topic = items.get(position);
        ImageLoaderHolder.getInstance().displayImage(topic.getCover(), vh.coverView);
        // Each text line fills a format resource with one topic value: the name, the total user
        // count or the master circle name.
        String topicName = String.format(context.getResources().getString(R.string.topic_formatter), topic.getName());
        vh.titleView.setText(topicName);
        String userCountInfo = String.format(context.getResources().getString(R.string.topic_attender_count),
                topic.getTotalUserCount());
        vh.userCountView.setText(userCountInfo);
        String circleInfo = String.format(context.getResources().getString(R.string.from_circle), topic.getMasterCircleName());
        vh.circleView.setText(circleInfo);

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives the topic id in the subject extra.
                Intent intent = new Intent(context, CircleTopicDetailActivity.class);
                intent.putExtra("subject", topic.getId());

                context.startActivity(intent);
                // The trace is recorded after the detail screen starts. Only the first tap after a
                // search gets a duration, because lastSearchTime is zeroed once it is used.
                long currentTime = System.currentTimeMillis();
                ClickTrace clickTrace = new ClickTrace(currentTime, position
                        , topic.getId(), "detail");
                if (SearchBaseFragment.lastSearchTime != 0) {
                    clickTrace.setDuration(currentTime - SearchBaseFragment.lastSearchTime);
                    SearchBaseFragment.lastSearchTime = 0;
                }
                labels.add(clickTrace);
                AppLog.debug("SearchTopicAdapter", "clickArray: " + labels.toString());
            }
        });
    }
}
