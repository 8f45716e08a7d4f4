/*
 * RecyclerView adapter that draws each CircleTopic with a CircleTopicItemView, reading the list it
 * was given without copying it. Every row gets the same width, computed once in the constructor.
 */
package cn.dradaria.neoshare.circle;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.view.CircleTopicItemView;

import java.util.List;

public class MyCircleTopicsAdapter extends RecyclerView.Adapter {
    private List<CircleTopic> topics;
    private Context context;
    private int itemWidth = 0;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopicViewHolder vh = (TopicViewHolder) holder;
        final CircleTopic topic = topics.get(position);
        // Null entries are skipped rather than bound.
        if (topic != null) {
            vh.topicView.bind(position,topic);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopicViewHolder(new CircleTopicItemView(context));
    }

    public MyCircleTopicsAdapter(Activity activity, List<CircleTopic> news) {
        // Item views are built with the application context rather than the activity.
        context = activity.getApplicationContext();
        topics = news;
        // Device width minus two dimen_24 and two dimen_36 margins, split three ways. For example,
        // with 1080 px, 24 px and 36 px this gives (1080 - 48 - 72) / 3 = 320.
        itemWidth = (XApplication.getDeviceWidth() - XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_24) * 2
                - XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36) * 2) / 3;
    }

    @Override
    public int getItemCount() {
        return topics == null ? 0 : topics.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    final class TopicViewHolder extends RecyclerView.ViewHolder {
        public CircleTopicItemView topicView;

        public TopicViewHolder(final CircleTopicItemView itemView) {
            super(itemView.getView());
            topicView = itemView;
            // Each new holder receives the width computed in the constructor before it is bound.
            topicView.setItemWidth(itemWidth);
        }
    }
}
