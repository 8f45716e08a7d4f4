/*
 * Shows topic search results in a RecyclerView, with a search-history header holder and one row
 * per CircleTopic. Each row shows the cover, formatted name, attender count, owning circle, a type
 * icon for award or credit topics, and a divider hidden on the last row. Tapping a row opens the
 * topic's detail screen and then reports the click, using the time set by markSearchStart to
 * compute how long the user stayed.
 */
package cn.dradaria.neoshare.search.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class SearchTopicAdapter extends BaseRecyclerAdapter<CircleTopic> {

    /**
     * Set by markSearchStart and cleared by reportSearchClick, so only the first click after each
     * search reports a stay time.
     */
    private long lastSearchTime;

    public SearchTopicAdapter(Context context) {
        super(context);
        init();
    }

    @Override
    public RecyclerView.ViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.search_history, parent, false);
        // context is the field inherited from BaseRecyclerAdapter, passed through from the
        // constructor.
        return new SearchHistoryHolder(context, v);
    }

    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder holder,
                                     int position, int itemType) {
        super.bindHeaderViewHolder(holder, position, itemType);
        bindHistoryHolder(holder);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.search_topic_list_item, parent, false);
        return new TopicHolder(v);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int itemType, int position) {
        super.bindItemViewHolder(holder, itemType, position);
        bindTopicViewHolder(holder, position);
    }

    private void bindHistoryHolder(final RecyclerView.ViewHolder holder) {
        SearchHistoryHolder historyHolder = (SearchHistoryHolder) holder;
        String title = "";
        // The hot-topic heading is shown only when there are topics; with none the title stays
        // empty.
        if (getDataCount() > 0) {
            title = context.getResources().getString(R.string.hot_topic);
        }
        historyHolder.bindHistory(this, title);
    }

    class TopicHolder extends RecyclerView.ViewHolder {
        ImageView coverImageView;
        TextView titleView;
        TextView userCountView;
        TextView circleNameView;
        ImageView typeIconView;
        View dividerView;

        public TopicHolder(View itemView) {
            super(itemView);
            coverImageView = (ImageView) itemView.findViewById(R.id.img);
            titleView = (TextView) itemView.findViewById(R.id.txt_topic);
            userCountView = (TextView) itemView.findViewById(R.id.txt_topic_usercount);
            circleNameView = (TextView) itemView.findViewById(R.id.txt_from_circle);
            typeIconView = (ImageView) itemView.findViewById(R.id.txt_topic_type);
            dividerView = itemView.findViewById(R.id.divider);
        }
    }

    private void bindTopicViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final TopicHolder topicHolder = (TopicHolder) holder;
        // position indexes items directly, as a data index.
        final CircleTopic topic = items.get(position);
        ImageLoader.INSTANCE.displayImage(context, topicHolder.coverImageView,
                topic.getCover(), null, null);
        // Each resource string is a format pattern with one placeholder, filled with the topic's
        // name, attender count or circle name.
        String title = String.format(context.getResources().getString(R.string.topic_formatter), topic.getName());
        topicHolder.titleView.setText(title);
        String attenderCount = String.format(context.getResources().getString(R.string.topic_attender_count), topic.getTotalUserCount());
        topicHolder.userCountView.setText(attenderCount);
        String circleName = String.format(context.getResources().getString(R.string.from_circle), topic.getMasterCircleName());
        topicHolder.circleNameView.setText(circleName);
        topicHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, SearchTopicAdapter.class);
                // The intent carries the topic id under "subject" and marks the entry point with
                // "source" set to "search".
                Intent intent = new Intent(context, CircleTopicDetailActivity.class);
                intent.putExtra("subject", topic.getTopicId());
                intent.putExtra("source", "search");
                context.startActivity(intent);
                // Reported after the detail screen is started, with action "detail" and this row's
                // data index.
                reportSearchClick(System.currentTimeMillis(), topic.getTopicId(), topic.getName(), position, "detail");
            }
        });

        // Award and credit topics get their own icon; any other type hides the icon with GONE so
        // the recycled row shows none.
        if (topic.getType() == CircleTopic.CircleTopicType.award) {
            topicHolder.typeIconView.setImageResource(R.drawable.award_topic_in_search);
            topicHolder.typeIconView.setVisibility(View.VISIBLE);
        } else if (topic.getType() == CircleTopic.CircleTopicType.credit) {
            topicHolder.typeIconView.setImageResource(R.drawable.coin_topic_in_search);
            topicHolder.typeIconView.setVisibility(View.VISIBLE);
        } else {
            topicHolder.typeIconView.setVisibility(View.GONE);
        }

        // Only the last data item hides its divider, and INVISIBLE keeps its height: with 5
        // topics, position 4 hides it and 0 to 3 show it.
        if (position == items.size() - 1) {
            topicHolder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            topicHolder.dividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a SearchActivity host is reported; a non-empty keyword makes a search click, otherwise
     * a recommend click, and the rank is the data index plus one. Example: lastSearchTime of 2000
     * ms and a click at 2600 ms report a stay of 600, then the time resets to 0.
     */
    private void reportSearchClick(long currentTime, String itemId, String itemName,
                                   int positon, String action) {
        long stayTime = 0;
        if (context instanceof SearchActivity) {
            String searchWord = ((SearchActivity) context).getKeyword();
            if (lastSearchTime != 0) {
                stayTime = currentTime - lastSearchTime;
                lastSearchTime = 0;
            }
            if (!TextUtils.isEmpty(searchWord)) {
                EventTracker.SearchEvents.trackSearchClick(context, searchWord, itemId, itemName,
                        positon + 1, "nubiaNeoShare.discover.search.topic", action, "noIntervention", stayTime);
            } else {
                EventTracker.SearchEvents.trackRecommendClick(context, itemId, itemName, positon + 1,
                        "nubiaNeoShare.discover.search.topic", action, "noIntervention", stayTime);
            }
        }
    }

    /**
     * Call when a search starts, so the next reported click measures the time since then.
     */
    public void markSearchStart() {
        lastSearchTime = System.currentTimeMillis();
    }
}
