/*
 * RecyclerView adapter that shows circle topics as cards. Each card shows the tag-formatted name
 * (with a red top marker when the topic is pinned), the feed count, the last update time, and a
 * row of up to three preview tiles from the topic's feeds. Tapping the card opens
 * CircleTopicDetailActivity for a result, and tapping join opens ImageSelectionActivity with the
 * topic; both only after a login check that otherwise shows the login prompt. The tile size is
 * computed lazily from the device width on the first bind and cached in cardWidth.
 */
package cn.dradaria.neoshare.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.GridItemView;

import java.util.List;

public class CircleTopicListAdapter extends RecyclerView.Adapter {
    Activity activity;
    Context appContext;
    private List<CircleTopic> topics;
    private int cardWidth = 0;

    /**
     * The list is kept by reference, so later changes by the caller show up once the adapter is
     * notified.
     */
    public CircleTopicListAdapter(Activity activity,List<CircleTopic> topics) {
        super();
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.topics = topics;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return topics == null ? 0 : topics.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so an id moves to another topic when topics are inserted or
        // removed.
        return position;
    }

    /**
     * Looks up the child views of circletopic_item once per inflated view, so rebinding does not
     * repeat findViewById.
     */
    final class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView creator;
        public TextView name;
        public TextView feedCount;
        public LinearLayout feedTop;
        public LinearLayout root;
        public View joinTopic;
        public ViewHolder(View view) {
            super(view);
            this.name = ((TextView) view.findViewById(R.id.circletopic_name));
            this.feedCount = ((TextView) view.findViewById(R.id.circletopic_feed_count));
            this.feedTop = ((LinearLayout) view.findViewById(R.id.circletopic_feed_top));
            this.root = ((LinearLayout) view.findViewById(R.id.circletopic_root));
            this.joinTopic = view.findViewById(R.id.join_topic);
            this.creator = (TextView) view.findViewById(R.id.circletopic_creator);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        final CircleTopic topic = (CircleTopic) topics.get(position);
        if (topic != null) {
            AppLog.e("","bindData   topic.getIsTop() = "+topic.getTop());
            // Pinned topics (getTop() == 1) get the top_identity text before the tagged name. The
            // red span covers characters 0 to 2, the start of the text where that prefix sits.
            if(topic.getTop() == 1){
                SpannableString spanString = new SpannableString(appContext.getResources().getString(R.string.top_identity) + appContext.getResources().getString(R.string.string_with_tag, topic.getName()));
                ForegroundColorSpan span = new ForegroundColorSpan(appContext.getResources().getColor(R.color.color_light_red));
                spanString.setSpan(span, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.name.setText(spanString);
            }else{
                viewHolder.name.setText(appContext.getResources().getString(R.string.string_with_tag, topic.getName()));
            }
            int count = topic.getTotalFeedCount();
            viewHolder.feedCount.setText(appContext.getString(R.string.circletopic_feed_count, String.valueOf(count)));
            String time = TimeFormatter.formatTime(topic.getUpdateTime(), appContext);
            viewHolder.creator.setText(time);

            // Listeners are recreated on every bind, so they capture the topic at the current
            // position rather than the one a recycled holder last showed.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Login is checked at click time, so a login made after binding takes effect
                    // without rebinding.
                    boolean loginRequired = LoginHelper.requireLogin(XApplication.getContext());
                    if (loginRequired) {
                        CommonUtils.showLoginPrompt(activity);
                    }
                    if (!loginRequired) {
                        Statistics.TopicEvents.trackTopicEnter();
                        Intent intent = new Intent();
                        intent.putExtra("subject", topic.getId());
                        intent.setClass(appContext, CircleTopicDetailActivity.class);
                        // Started with request code 34, which comes back to the host activity's
                        // onActivityResult.
                        activity.startActivityForResult(intent, 34);
                    }
                }
            });

            viewHolder.joinTopic.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean loginRequired = LoginHelper.requireLogin(XApplication.getContext());
                    if (loginRequired) {
                        CommonUtils.showLoginPrompt(activity);
                    }
                    if (!loginRequired) {
                        Intent intent = new Intent();
                        intent.setClass(XApplication.getContext(), ImageSelectionActivity.class);
                        intent.putExtra("circle_topic", topic);
                        activity.startActivity(intent);
                        Statistics.trackShareClick();
                    }
                }
            });


            // The device width, minus twice dimen_18 and twice dimen_30, is divided by three. For
            // example, with a width of 1080, dimen_18 = 54 and dimen_30 = 90, the result is (1080
            // - 108 - 180) / 3 = 264. It is computed on the first bind of a non-null topic and
            // reused after that.
            if (cardWidth == 0) {
                cardWidth = (XApplication.getDeviceWidth()
                        - 2 * XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_18) - 2 * XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_30)) / 3;
            }
            List<Feed> feeds = topic.getFeeds();
            if (feeds != null && feeds.size() > 0){
                int size = feeds.size();
                viewHolder.feedTop.setVisibility(View.VISIBLE);
                // The row height is set to one tile width with a dimen_36 top margin; these layout
                // params are rebuilt on every bind.
                android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, cardWidth);
                layoutParams.width = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = cardWidth;
                layoutParams.topMargin = appContext.getResources().getDimensionPixelSize(R.dimen.dimen_36);
                viewHolder.feedTop.setLayoutParams(layoutParams);
                // The row always has three children. Tiles beyond the feed count become INVISIBLE
                // rather than GONE, so the visible tiles keep their slots. For example, with 2
                // feeds, tiles 0 and 1 show and tile 2 is hidden.
                for (int i = 0; i < 3; i++) {
                    final GridItemView gridView = (GridItemView) viewHolder.feedTop.getChildAt(i);
                    // Reset first, so that marks of a recycled tile do not carry over.
                    gridView.reset();
                    ImageView imageView = gridView.getImageView();
                    if (i < size){
                        final Feed feed = (Feed) topic.getFeeds().get(i);
                        gridView.setVisibility(View.VISIBLE);
                        ImageLoaderHolder.getImageLoader().displayImage(feed.getImageUrl(), imageView, CommonUtils.getDisplayImageOptions());
                        // Feeds of type 2 get a subtitle label, highlighted when the feed comes
                        // from a circle. Other feeds get the GIF badge and, when from a circle,
                        // the video icon.
                        if (2 == feed.getType()) {
                            if (feed.isFromCircle()) {
                                gridView.setHighlightLabel(feed.getSubtitle());
                            } else {
                                gridView.setLabel(feed.getSubtitle());
                            }
                        }else {
                            gridView.setGifVisible(feed.isGif());
                            if (feed.isFromCircle()) {
                                gridView.showVideoIcon();
                            }
                        }
                    } else {
                        gridView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // A topic with no feeds removes the whole tile row from the layout.
                viewHolder.feedTop.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the layout params resolve, but the view is not attached, because
        // RecyclerView attaches it itself.
        View view = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.circletopic_item, parent,false);
        return new ViewHolder(view);
    }
}
