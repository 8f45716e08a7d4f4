/*
 * RecyclerView adapter that renders a list of circle topics and handles taps on each row. Binding
 * shows the name with a red-tinted marker for topics whose top flag is 1, plus a status icon, the
 * feed count, the elapsed update time and up to three feed thumbnails. Tapping a row opens the
 * topic detail screen for a result. The join button checks login, then circle membership. Normal
 * topics then go straight to image selection, while other topics first ask the server for their
 * status through a single TopicsByIdsRequest kept by the adapter. The host activity must be a
 * CircleDetailActivity, because the join handler casts it.
 */
package cn.dradaria.neoshare.circle.adpater;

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

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.TopicsByIdsRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

/**
 * Every row uses the same view holder type, so the viewType argument is never used to pick a
 * layout.
 */
public class CircleTopicListAdapter extends RecyclerView.Adapter {


    /**
     * Held by reference and read at every bind, so changes the owner makes show up after it
     * notifies the adapter. getItemCount treats null as empty, but bindData indexes it directly.
     */
    private List<CircleTopic> topics;
    /**
     * Application context, used for resources, strings and as the Intent source. The activity
     * field is what starts activities and is cast to CircleDetailActivity.
     */
    private Context context;
    private Activity activity;

    /**
     * The latest status request for a non-normal topic. It is cancelled before a new one replaces
     * it, so at most one is kept here.
     */
    private TopicsByIdsRequest topicRequest;



    public CircleTopicListAdapter(Activity activity, List<CircleTopic> topics) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.topics = topics;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
        bindTopicViewHolder(topicViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTopicViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;

        if(topics != null) {
            itemCount = topics.size();
        }

        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items are inserted or removed before
        // it.
        return position;
    }

    /**
     * pageType is ignored. attachToRoot is false because RecyclerView attaches the row itself.
     */
    public TopicViewHolder createTopicViewHolder(ViewGroup parent, int pageType) {
        View layoutView = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.circletopic_item, parent, false);
        return new TopicViewHolder(layoutView);
    }

    public void bindTopicViewHolder(TopicViewHolder viewHolder, int position) {
        bindData(position, viewHolder);
    }



    /**
     * The item layout must provide every id looked up here. circletopic_feed_top must hold at
     * least three GridItemView children, because bindData casts children 0 to 2.
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView creatorView;
        public TextView feedCountView;
        public LinearLayout thumbnailLayout;
        public LinearLayout rootLayout;
        public View joinButton;

        public ImageView typeIcon;

        public TopicViewHolder(View convertView) {
            super(convertView);
            nameView = (TextView) convertView.findViewById(R.id.circletopic_name);
            feedCountView = (TextView) convertView.findViewById(R.id.circletopic_feed_count);
            thumbnailLayout = (LinearLayout) convertView.findViewById(R.id.circletopic_feed_top);
            rootLayout = (LinearLayout) convertView.findViewById(R.id.circletopic_root);
            joinButton = convertView.findViewById(R.id.join_topic);
            creatorView = (TextView) convertView.findViewById(R.id.circletopic_creator);
            typeIcon = (ImageView) convertView.findViewById(R.id.topic_type_tv);
        }
    }


    private void bindData(int position, TopicViewHolder viewHolder) {
        final TopicViewHolder holder = viewHolder;
        final CircleTopic topic = topics.get(position);
        // A null entry returns before any view is set, so the recycled row keeps whatever the
        // previous binding showed.
        if(topic == null) {
            return;
        }
        LogUtil2.logCtError("","bindData   topic.getIsTop() = " + topic.getTop());
        // For top topics the top_identity string is prefixed and characters 0 to 2 are tinted red,
        // so the marker is expected to be two characters long. The span would fail if the combined
        // text were shorter than two.
        if (topic.getTop() == 1) {
            String topName = context.getResources().getString(R.string.top_identity);
            String appendTitle = topName + context.getResources().getString(R.string.string_with_tag, topic.getName());
            SpannableString ss = new SpannableString(appendTitle);
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_light_red)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.nameView.setText(ss);
        } else {
            holder.nameView.setText(context.getResources().getString(R.string.string_with_tag, topic.getName()));
        }
        setTopicStatusIcon(holder.typeIcon, topic);
        int totalFeedCount = topic.getTotalFeedCount();
        holder.feedCountView.setText(context.getString(R.string.circletopic_feed_count, String.valueOf(totalFeedCount)));
        String updateTime = DateUtils2.formatElapsedTime(topic.getUpdateTime() , context);
        holder.creatorView .setText(updateTime);
        // Listeners are replaced on every bind and capture this binding's topic, so a recycled row
        // acts on its current topic.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleTopicListAdapter.class);
                UmengEventTracker.CirclePageEvents.circleTopic();
                Intent intent = new Intent();
                intent.putExtra("subject", topic.getTopicId());
                intent.setClass(context, CircleTopicDetailActivity.class);
                intent.putExtra("source", "circle_topic");
                // Request code 34 is delivered to the host activity's onActivityResult, not to
                // this adapter.
                activity.startActivityForResult(intent,34);
            }
        });

        holder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleTopicListAdapter.class);
                // A true result from the login check ends the click here.
                if(AccountPrefs.checkLoginAndNotify(activity))
                    return;

                // Throws ClassCastException on click if the adapter is hosted by any other
                // activity type.
                CircleDetailActivity circleDetailActivity = (CircleDetailActivity)activity;
                CircleItem circleItem = circleDetailActivity.getCircleItem();
                // The circle's user is stored on the topic before the topic is passed to image
                // selection.
                topic.setTopicCreator(circleItem.getUser());

                if (topic.isNormal()) {
                    // For normal topics, membership is enforced only when the getNeedJoinCircle
                    // setting is on. Non-normal topics below always require membership.
                    if (Settings.INSTANCE.getNeedJoinCircle() && !circleItem.getUser().isMember()) {
                        ToastUtil.showToastShort(R.string.hint_join_circle);// 提示用户先加入圈子
                    } else {
                        openTopicImageSelection(topic);
                    }
                }else {
                    //活动话题 先判断圈子是否加入圈子
                    if (!circleItem.getUser().isMember()) {
                        //提示用户先加入圈子
                        ToastUtil.showToastShort(R.string.hint_join_circle);
                    } else{
                        checkActiveTopicStatus(topic);
                    }
                }

            }
        });

        // Computed once, on the first bind, as a third of the width left after two dimen_18 and
        // two dimen_30 gaps. If those dimens resolved to 18 and 30 px on a 1080 px screen, this
        // gives (1080 - 36 - 60) / 3 = 328.
        if (gridItemSize == 0) {
            gridItemSize = (XApplication.getDeviceWidth()
                    - XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_18) * 2
                    - XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_30)*2) / 3;
        }

        List<Feed> feeds = topic.getFeeds();
        if (feeds != null && feeds.size() > 0) {
            int feedCount = feeds.size();
            int gridItemsCount = 3;
            holder.thumbnailLayout.setVisibility(View.VISIBLE);

            // The strip's height equals one cell width, so each thumbnail can be square;
            // params.width and params.height restate the constructor values.
            LinearLayout.LayoutParams params = new
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gridItemSize);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = gridItemSize;
            params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.dimen_36);
            holder.thumbnailLayout.setLayoutParams(params);

            // Exactly three slots are filled, so feeds past the third are not shown. Unused slots
            // become INVISIBLE rather than GONE, so the filled ones keep their size and place.
            for (int j = 0; j < gridItemsCount; j++) {
                GridItemView item = (GridItemView) holder.thumbnailLayout
                        .getChildAt(j);
                // Clears overlays left by the holder's previous binding before the slot is set up
                // again.
                item.reset();
                ImageView thumbnail =  item.getThumbnail();
                if (j < feedCount) {
                    Feed feed = topic.getFeeds().get(j);
                    item.setVisibility(View.VISIBLE);
                    ImageLoader.INSTANCE.displayImage(activity,  thumbnail, feed.getCoverSource(),ImageOptions.configOptions(null),null);
                    // Feeds of type 2 get a pano or video overlay with the view count, chosen by
                    // the anonymous flag. All other feeds get the gif flag and, if anonymous, the
                    // anonymous marker.
                    if (2 == feed.getType()) {
                        if (feed.isAnonymous()) {
                            item.setPanoView(feed.getViewCount());
                        } else {
                            item.setVideoView(feed.getViewCount());
                        }
                    } else {
                        item.setGifView(feed.hasGifImage());
                        if (feed.isAnonymous()) {
                            item.showAnonymous();
                        }
                    }
                } else {
                    // empty grid image view
                    item.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // no feeds in the topic
            holder.thumbnailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Zero means not yet computed. It is shared by all rows and never recomputed afterwards.
     */
    private int gridItemSize = 0;//格子的大小

    /**
     * Passes the topic itself as an extra, flagged as coming from a circle topic and needing
     * history feeds. It then records three tracking events under the circle detail source.
     */
    private void openTopicImageSelection(CircleTopic topic) {
        Intent intentSelection = new Intent();
        intentSelection.setClass(XApplication.getContext(),
                ImageSelectionActivity.class);
        intentSelection.putExtra("circle_topic", topic);
        intentSelection.putExtra("extra_from_circle_topic", true);
        intentSelection.putExtra("extra_need_history_feed", true);
        activity.startActivity(intentSelection);

        UmengEventTracker.trackTopicDetailJoinOutside();
        EventTracker.ShareEvents.trackBrowseSelectImage(XApplication.getContext(),"circle_detail");
        EventTracker.TopicEvents.trackJoinTopic(activity,
                topic.getName(), EventTracker.TopicEvents.circleDetail);
    }

    /**
     * Normal topics hide the icon. Award and credit topics show their own drawable. A topic that
     * is none of these leaves the icon's image and visibility as the recycled row had them.
     */
    private void setTopicStatusIcon(ImageView icon, CircleTopic topic){
        if(topic.isNormal()){
            icon.setVisibility(View.GONE);
            return;
        }

        if(topic.isAward()){
            icon.setImageResource(R.drawable.award_topic_icon);
            icon.setVisibility(View.VISIBLE);
        }else if(topic.isCredit()){
            icon.setImageResource(R.drawable.coin_topic_icon);
            icon.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Only non-normal topics whose user is a circle member reach this. A network failure shows
     * only a toast, and image selection does not open.
     */
    private void checkActiveTopicStatus(final CircleTopic topic){
        if(topicRequest != null){
            topicRequest.cancel();
        }

        topicRequest = new TopicsByIdsRequest(topic.getTopicId(), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The callback relies on the request delivering a List of ActiveTopic and casts
                // without checking.
                List<ActiveTopic> topics = (List<ActiveTopic>)result;
                handleTopics(topic, topics);
            }

            @Override
            public void onFail(NetworkException error) {
                ToastUtil.showToastShort(R.string.network_error);
            }
        });
        topicRequest.execute();
    }

    /**
     * Acts only when exactly one topic comes back; null, empty or multiple results are silently
     * ignored. Status hold opens image selection, and any other status shows
     * active_topic_not_hold.
     */
    private void handleTopics(CircleTopic topic, List<ActiveTopic> topics) {
        if(topics == null || topics.size() != 1){
            return;
        }
        ActiveTopic activeTopic = topics.get(0);

        if(ActiveTopic.StatusType.hold == activeTopic.getStatus()){
            openTopicImageSelection(topic);
        }else{
            ToastUtil.showToastShort(R.string.active_topic_not_hold);
        }
    }
}
