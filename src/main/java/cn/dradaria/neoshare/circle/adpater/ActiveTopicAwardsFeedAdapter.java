/*
 * Shows a topic's award-winning feeds in a RecyclerView, one row per CircleTopicAwardFeed in an
 * internal list. setFeeds replaces that list and addFeeds extends it. Each bind fills the author,
 * feed body and award remark. It then wires a row click that opens FeedDetailActivity, and a share
 * button shown only on the signed-in user's own awards. When the host is a
 * CircleTopicDetailActivity, the detail Intent also carries every feed id in list order plus the
 * tapped position, so getFeedIds and adapter positions must stay aligned.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopicAwardFeed;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class ActiveTopicAwardsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Inserted into the share title and description, together with the feed's award name.
     */
    private String topicName;

    /**
     * Application context used for the detail Intent's class, avatar loading and tracking.
     * Starting activities and showing the share popup go through activity instead.
     */
    private Context appContext;
    /**
     * Created once in the constructor and only cleared or appended to afterwards, so the reference
     * itself is never replaced.
     */
    private List<CircleTopicAwardFeed> feeds;
    private Activity activity;

    /**
     * Passed to ReYunTracker each time a row is opened.
     */
    private String eventName;

    public ActiveTopicAwardsFeedAdapter(Activity activity, String eventName, String topicName) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        feeds = new ArrayList<>();
        this.eventName = eventName;
        this.topicName = topicName;
    }

    /**
     * The old list is always cleared. notifyDataSetChanged is always called afterwards.
     */
    public void setFeeds(List<CircleTopicAwardFeed> feeds) {
        this.feeds.clear();
        if (feeds != null) {
            this.feeds.addAll(feeds);
        }
        notifyDataSetChanged();
    }

    /**
     * A null or empty batch returns early, so no refresh is triggered for nothing. Otherwise rows
     * are appended after the existing ones, keeping earlier positions unchanged.
     */
    public void addFeeds(List<CircleTopicAwardFeed> feeds) {
        if (feeds == null || feeds.size() == 0) {
            return;
        }
        this.feeds.addAll(feeds);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(XApplication.getContext());
        View view = layoutInflater.inflate(R.layout.awards_item_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(position, (ItemViewHolder) holder);
    }

    /**
     * Binds one row and builds its listeners. Each listener captures this item and this bind-time
     * position, so the values are refreshed on every rebind of a recycled holder.
     */
    private void bindItem(final int position, final ItemViewHolder itemViewHolder) {
        // Clears any listener left from a previous item while the new one is built. It is set
        // again below.
        itemViewHolder.contentView.setOnClickListener(null);
        final CircleTopicAwardFeed item = feeds.get(position);
        bindAuthor(item, itemViewHolder);
        bindFeedDisplay(item, itemViewHolder);
        bindRemark(item, itemViewHolder);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ActiveTopicAwardsFeedAdapter.class);
                Intent intent = new Intent();
                // Only a CircleTopicDetailActivity host with a non-null topic item adds the swipe
                // extras. Otherwise the Intent carries just feed_id.
                if (activity != null && activity instanceof CircleTopicDetailActivity) {
                    CircleTopicDetailActivity detailActivity = (CircleTopicDetailActivity) activity;
                    CircleTopicItem topicItem = detailActivity.fetchTopicItem();
                    if (topicItem != null) {
                        // The bundle is built from the full id list in adapter order, and
                        // feed_detail_swap_index is the tapped row's index into that same list.
                        // Tapping row 2 of [a, b, c] sends ids [a, b, c] with index 2.
                        intent.putExtra("swipe", FeedBundles.createSubjectBundle(18,
                                getFeedIds(), topicItem.getLocation()));
                        intent.putExtra("type", 18);
                        intent.putExtra("feed_detail_swap_index", position);
                        intent.putExtra("circle_id", topicItem.getAuthorName());
                        intent.putExtra("circle_role", topicItem.getUser().getRole());
                    }
                }

                intent.setClass(appContext, FeedDetailActivity.class);
                // Put on every path, so the detail screen always knows which feed to open, with or
                // without the swipe extras.
                intent.putExtra("feed_id", item.getFeedId());
                activity.startActivity(intent);
                ReYunTracker.trackActiveTopicFeedView(appContext, eventName, null, item.getFeedId());
            }
        };
        itemViewHolder.contentView.setOnClickListener(listener);
        // The share button appears only when the feed's author id equals the stored app uid. Every
        // other row gets GONE, so a recycled holder never keeps a visible button from an earlier
        // owner's row.
        if (item.getUser().getUserId().equals(AccountPrefs.getAppUid(XApplication.getContext()))) {
            itemViewHolder.shareButton.setVisibility(View.VISIBLE);
            itemViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ActiveTopicAwardsFeedAdapter.class);
                    ForwardInfo forwardInfo = new ForwardInfo();
                    // The award image URL serves as both the shared image and the link target.
                    forwardInfo.setImageUrl(item.getAwardImage());
                    forwardInfo.setTargetUrl(item.getAwardImage());
                    forwardInfo.setTitle(XApplication.getXResource()
                            .getString(R.string.share_topic_award_title, topicName, item.getApp()));
                    forwardInfo.setDescription(XApplication.getXResource()
                            .getString(R.string.share_topic_award_content, topicName, item.getApp()));
                    new ContestSharePopWindow(activity, forwardInfo, 4)
                            .show(v);
                }

            });
        } else {
            itemViewHolder.shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets avatar level, image, nickname and award name. Tapping either the name or the avatar
     * opens the author's profile through the same listener.
     */
    private void bindAuthor(final CircleTopicAwardFeed item, final ItemViewHolder itemViewHolder) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ActiveTopicAwardsFeedAdapter.class);
                CommonUtils.openProfile(item.getUser().getUserId(), activity);
            }
        };
        itemViewHolder.avatar.setLevel(item.getUser().getLevel());
        ImageLoader.INSTANCE.displayImage(appContext, itemViewHolder.avatar, item.getUser().getAvatarUrl(),
                ImageOptions.avatarOptions(), null);
        itemViewHolder.nameView.setText(item.getUser().getNickname());
        itemViewHolder.awardNameView.setText(item.getApp());
        itemViewHolder.nameView.setOnClickListener(listener);
        itemViewHolder.avatar.setOnClickListener(listener);
    }

    private void bindFeedDisplay(CircleTopicAwardFeed item, ItemViewHolder itemViewHolder) {
        itemViewHolder.displayer.setSimpleDisplay(false);
        itemViewHolder.displayer.displayFeedWithState(item, true, true);
    }

    private void bindRemark(CircleTopicAwardFeed item, ItemViewHolder viewHolder) {
        // A null or empty description hides the remark row. Any text is wrapped in the
        // topic_award_remark format before display.
        if (TextUtils.isEmpty(item.getAwardDescription())) {
            viewHolder.remarkView.setVisibility(View.GONE);
        } else {
            viewHolder.remarkView.setVisibility(View.VISIBLE);
            viewHolder.remarkView.setText(XApplication.getXResource().getString(R.string.topic_award_remark,
                    item.getAwardDescription()));
        }
    }

    @Override
    public int getItemCount() {
        // Same count as getFeedCount.
        return feeds == null ? 0 : feeds.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows before it are added or
        // removed.
        return position;
    }

    /**
     * Builds a fresh list on each call, in the same order as adapter positions. The click handler
     * depends on this when pairing the ids with the tapped index.
     */
    public List<String> getFeedIds() {
        List<String> feedIds = new ArrayList<>();
        for (CircleTopicAwardFeed awardFeed : feeds) {
            feedIds.add(awardFeed.getFeedId());
        }
        return feedIds;
    }

    public int getFeedCount() {
        return feeds == null ? 0 : feeds.size();
    }

    /**
     * Caches the row's child views once at creation. contentView is the whole row and receives the
     * open-detail click.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View contentView;
        FeedDisplayer displayer;
        CircleView avatar;
        TextView nameView;
        TextView remarkView;
        TextView awardNameView;
        TextView shareButton;

        public ItemViewHolder(View view) {
            super(view);
            contentView = view;
            avatar = (CircleView) view.findViewById(R.id.avatar);
            nameView = (TextView) view.findViewById(R.id.username_tv);
            displayer = (FeedDisplayer) view.findViewById(R.id.feed_displayer);
            remarkView = (TextView) view.findViewById(R.id.award_remark);
            awardNameView = (TextView) view.findViewById(R.id.award_name);
            shareButton = (TextView) view.findViewById(R.id.share_btn);
        }
    }
}
