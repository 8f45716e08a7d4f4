/*
 * Binds ActiveTopic items into cards through the CommonRcvAdapter base, which supplies items,
 * context and the itemPosition index used here. Each card gets a cover sized from the screen
 * width, topic texts, a status line chosen by the topic's status and type, and a click that opens
 * CircleTopicDetailActivity with the topic id. The getLast accessors read the final item for
 * paging.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class ActiveTopicListAdapter extends CommonRcvAdapter<ActiveTopic> {

    /**
     * Cover height as a fraction of the usable width.
     */
    private final float coverRatio = 0.5641026f;
    private final float coverHeight;


    public ActiveTopicListAdapter(Context context) {
        super(context);
        // Twelve dp of horizontal padding on each side. With a 1080 px wide screen and 12 dp
        // mapping to 36 px, that is 72 px, and the cover height becomes (1080 - 72) * 0.5641026 ≈
        // 568.6, which the bind truncates to 568.
        int coverPadding = CommonUtils.dipToPx(getContext(), 12.0F) * 2;
        coverHeight = (XApplication.getDeviceWidth() - coverPadding) * coverRatio;
    }

    /**
     * Returns the start time of the last topic, not its id. Both getLast methods require a
     * non-empty list, since get(-1) on a List throws.
     */
    public long getLastTopicId() {
        return items.get(items.size() - 1).getStartTime();
    }

    public String getLastTopicTitle() {
        return items.get(items.size() - 1).getName();
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_active_topic, parent, false);
        return new FetchedActiveTopicViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, int itemPosition) {
        super.onBindItemViewHolder(holder, position, itemPosition);

        FetchedActiveTopicViewHolder viewHolder = (FetchedActiveTopicViewHolder) holder;
        //设置比例高度
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)coverHeight);
        viewHolder.coverLayout.setLayoutParams(layoutParams);

        // itemPosition, not position, indexes items. position is the adapter-wide slot passed
        // through from the base.
        final ActiveTopic topic = items.get(itemPosition);
        viewHolder.topicNameView.setText(getContext().getString(R.string.active_topic_topic_formatter, topic.getSubtitle()));
        viewHolder.eventTimeView.setText(getContext().getString(R.string.active_topic_period,
                DateUtils2.formatDotDate(topic.getStartTime()), DateUtils2.formatDotDate(topic.getEndTime())));
        viewHolder.organizerView.setText(getContext().getString(R.string.active_topic_holder_formatter, topic.getMasterCircleName()));
        ImageLoader.INSTANCE.displayImage(getContext(), viewHolder.coverImage, topic.getCover(),
                ImageOptions.configOptions(null), null);
        if (topic.getStatus() == ActiveTopic.StatusType.hold) {
            //进行中
            String text = "";
            // For a topic in progress, a nonzero user count fills the days-remaining format.
            // Otherwise the topic count fills the hours-remaining format.
            if (topic.getUserCount() != 0){
                text = getContext().getString(R.string.active_topic_remain_day_to_end, topic.getUserCount());
            } else {
                text = getContext().getString(R.string.active_topic_remain_hour_to_end, topic.getTopicCount());
            }
            viewHolder.activeStateView.setText(text);
        } else if (topic.getStatus() == ActiveTopic.StatusType.review) {
            //评选中
            viewHolder.activeStateView.setText(R.string.selecting);
        } else if (topic.getStatus() == ActiveTopic.StatusType.finish) {
            //结束
            viewHolder.activeStateView.setText(R.string.active_topic_finish);
        }
        //活动类型
        if (topic.getType() == CircleTopic.CircleTopicType.award) {
            viewHolder.activeTypeView.setText(getContext().getString(R.string.active_topic_type_award));
        } else if (topic.getType() == CircleTopic.CircleTopicType.credit) {
            viewHolder.activeTypeView.setText(getContext().getString(R.string.active_topic_type_credit));
        }
        //打开活动详情
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ActiveTopicListAdapter.class);
                Intent intent = new Intent();
                intent.putExtra("subject", topic.getTopicId());
                intent.setClass(context, CircleTopicDetailActivity.class);
                context.startActivity(intent);
            }
        });
        //brief
        if (TextUtils.isEmpty(topic.getUrl())){
            viewHolder.awardDescView.setText(XApplication.getXResource().getString(R.string.default_active_topic_short_desc));
        } else {
            viewHolder.awardDescView.setText(topic.getUrl());
        }
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, int itemPosition, List<Object> payloads) {
        // Payload binds are fully handled by the base class. No partial update is done here.
        super.onBindItemViewHolder(holder, position, itemPosition, payloads);
    }
}
