/*
 * Shows a list of hot circle topics, each row with a #name# title, the name of its master circle
 * and up to three feed thumbnails. setTopics copies the caller's list into an internal list and
 * redraws everything, and onBindViewHolder reads that copy by position. Tapping a row either shows
 * a login dialog or opens the topic detail screen and records two analytics events. The click path
 * casts the constructor's context to Activity, so that context must be an Activity.
 */
package cn.dradaria.neoshare.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.GridItemView;

import java.util.ArrayList;
import java.util.List;

public class DisSquareHotTopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to start the detail activity and, cast to Activity, to show the login dialog.
     */
    Context context;
    private List<CircleTopic> topics;

    public DisSquareHotTopicAdapter(Context context) {
        this.context = context;
    }

    /**
     * One internal list is reused: the first call creates it and later calls clear it. Because the
     * items are copied, later changes to the caller's list do not reach the adapter until
     * setTopics is called again. A null argument leaves the list empty rather than null.
     */
    public final void setTopics(List<CircleTopic> topics) {
        if (this.topics == null) {
            this.topics = new ArrayList<CircleTopic>();
        } else {
            this.topics.clear();
        }

        if (topics != null) {
            this.topics.addAll(topics);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The list stays null until setTopics is first called, so the count is 0 before that.
        return topics == null ? 0 : topics.size();
    }

    @Override
    public HotTopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the application context rather than the constructor's context.
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new HotTopicViewHolder(LayoutInflater.from(XApplication.getContext())
                .inflate(R.layout.item_dis_square_hot_topic, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HotTopicViewHolder h = (HotTopicViewHolder) holder;
        final CircleTopic topic = topics.get(position);

        // A new listener is set on every bind so that a recycled holder always opens the topic it
        // currently shows.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean needLogin = LoginHelper.needLogin(XApplication.getContext());
                if (needLogin) {
                    CommonUtils.showLoginDialog((Activity) context);
                }
                if (!needLogin) {
                    Intent intent = new Intent();
                    // The topic id travels under the "subject" extra.
                    intent.putExtra("subject", topic.getTopicId());
                    intent.setClass(context, CircleTopicDetailActivity.class);
                    context.startActivity(intent);
                    UmengEventTracker.CirclePageEvents.circleTopic();
                    UmengEventTracker.CircleListEvents.listClick("Circle-List_HotTopic");
                }
            }
        });
        h.titleView.setText("#" + topic.getName() + "#");
        h.sourceView.setText("来自 " + topic.getMasterCircleName());
        List<Feed> feeds = topic.getFeeds();
        // Rows without feeds hide the whole thumbnail strip with GONE, so it takes no space.
        if (feeds != null && feeds.size() > 0) {
            int size = feeds.size();
            h.gridLayout.setVisibility(View.VISIBLE);
            // at most three feed thumbnails per topic
            for (int i = 0; i < 3; i++) {
                // This assumes the strip has at least three GridItemView children. For a topic
                // with two feeds, slots 0 and 1 get images and slot 2 is set INVISIBLE, which
                // keeps its space in the row.
                GridItemView gridItemView = (GridItemView) h.gridLayout.getChildAt(i);
                if (i < size) {
                    Feed feed = topic.getFeeds().get(i);
                    gridItemView.setVisibility(View.VISIBLE);
                    ImageLoaderHolder.getImageLoader().displayImage(feed.getThumbnailUrl(), gridItemView.getImageView(),
                            CommonUtils.getDisplayOptions());
                    // Type 2 feeds show the forward content, either as forwarded or as plain
                    // content. Other types get a GIF marker when the feed has a GIF image, and a
                    // forward mark when the feed is forwarded.
                    if (2 == feed.getType()) {
                        if (feed.isForwarded()) {
                            gridItemView.showForwardedContent(feed.getForwardContent());
                        } else {
                            gridItemView.showContent(feed.getForwardContent());
                        }
                    } else {
                        gridItemView.setGifView(feed.hasGifImage());
                        if (feed.isForwarded()) {
                            gridItemView.showForwardMark();
                        }
                    }
                } else {
                    gridItemView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            h.gridLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the three row views once per holder so that binding does no view lookups.
     */
    final class HotTopicViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView sourceView;
        LinearLayout gridLayout;

        public HotTopicViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_hot_topic_name);
            sourceView = (TextView) itemView.findViewById(R.id.tv_hot_topic_source_circle);
            gridLayout = (LinearLayout) itemView.findViewById(R.id.ll_third_grid);
        }
    }


}
