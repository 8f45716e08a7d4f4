/*
 * Backs a list of topics to pick from, inflating one row per topic and binding its cover,
 * formatted name, circle name, a type badge and an optional section header. With list type 0 the
 * rows are the recent topics followed by the given topics, with "recent" and "hot" headers and no
 * keyword highlighting. Any other type shows no headers and marks the first case-insensitive match
 * of the keyword in red. setListType, setRecentTopics and, for non-zero types, setKeyword must
 * come before replaceTopics or getView, because those methods read the fields when they run.
 */
package cn.dradaria.neoshare.share.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopicSelectAdapter extends BaseAdapter {

    private Context context;

    /**
     * Stays -1 until set; only 0 is checked, and every other value selects keyword highlighting.
     */
    private int listType = -1;

    private String keyword;

    private List<CircleTopic> topics;

    /**
     * Used only with list type 0, where replaceTopics puts these rows first and getView uses its
     * size to place the headers.
     */
    private List<CircleTopic> recentTopics;

    public TopicSelectAdapter(Context context) {
        this.context = context;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Reverses the passed list in place, so the caller's list ends up reversed too, and keeps that
     * same list rather than a copy; passing the same list twice flips it back.
     */
    public void setRecentTopics(ArrayList<CircleTopic> mRecentTopics) {
        if (mRecentTopics != null) {
            Collections.reverse(mRecentTopics);
        }
        this.recentTopics = mRecentTopics;
    }

    /**
     * Rebuilds the rows from scratch. With list type 0 and non-empty recent topics those come
     * first, so 2 recent and 10 given topics yield 12 rows with the recent ones at positions 0 and
     * 1.
     */
    public void replaceTopics(List<CircleTopic> topics) {
        if (this.topics == null) {
            this.topics = new ArrayList<CircleTopic>();
        } else {
            this.topics.clear();
        }
        if (listType == 0) {
            if (recentTopics != null && recentTopics.size() > 0) {
                this.topics.addAll(recentTopics);
            }
        }
        this.topics.addAll(topics);
        notifyDataSetChanged();
    }

    /**
     * Appends after the current rows without re-inserting recent topics, so the header positions
     * set up by the first replaceTopics still hold.
     */
    public void appendTopics(List<CircleTopic> topics) {
        if (this.topics == null) {
            this.topics = new ArrayList<CircleTopic>();
        }
        this.topics.addAll(topics);
        notifyDataSetChanged();
    }

    public void clearTopics() {
        if (this.topics != null) {
            this.topics.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return topics == null ? 0 : topics.size();
    }

    @Override
    public Object getItem(int position) {
        return getTopic(position);
    }

    /**
     * Returns null rather than throwing for a position outside 0 to count-1, including when no
     * topics were ever set.
     */
    public CircleTopic getTopic(int position) {
        return (position < 0 || position >= getCount()) ? null : topics
                .get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the rows are replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopicViewHolder holder = null;
        // Only fresh rows are inflated and given a holder; recycled rows reuse the holder kept in
        // their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_select_topic, parent, false);
            holder = new TopicViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TopicViewHolder) convertView.getTag();
        }
        CircleTopic topic = getTopic(position);
        ImageLoader.INSTANCE.displayImage(context, holder.imageView, topic.getCover(),
                ImageOptions.configOptions(null), null);

        if (listType == 0) {
            holder.topicView.setText(context.getString(
                    R.string.topic_formatter, topic.getName()));
        } else {
            String text = context.getString(R.string.topic_formatter,
                    topic.getName());
            SpannableString span = new SpannableString(text);
            // Matching runs on lowercased copies so case is ignored, while the span goes on the
            // original text and is as long as the keyword. For example, text "Hot Cats" with
            // keyword "cat" gives index 4, so characters 4 to 6 turn red.
            String lowerText = text.toLowerCase();
            int index = lowerText.indexOf(keyword.toLowerCase());
            if (index > -1) {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
                span.setSpan(fcs, index, index + keyword.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.topicView.setText(span);
        }

        // Only credit and award topics show a badge; normal and any other type clear and hide it,
        // so a recycled row does not keep an old badge.
        if (CircleTopic.CircleTopicType.normal == topic.getType()) {
            holder.typeView.setText("");
            holder.typeView.setVisibility(View.GONE);
        } else if (CircleTopic.CircleTopicType.credit == topic.getType()) {
            holder.typeView.setText(R.string.active_topic_type_credit);
            holder.typeView.setVisibility(View.VISIBLE);
        } else if (CircleTopic.CircleTopicType.award == topic.getType()) {
            holder.typeView.setText(R.string.active_topic_type_award);
            holder.typeView.setVisibility(View.VISIBLE);
        } else {
            holder.typeView.setText("");
            holder.typeView.setVisibility(View.GONE);
        }
        holder.circleView.setText(topic.getMasterCircleName());
        // Headers follow position: with 3 recent topics, row 0 gets the recent header, row 3 (the
        // first given topic) gets the hot header, and row 2 hides its divider as the last recent
        // row. Without recent topics only row 0 gets the hot header.
        if (listType == 0) {
            if (recentTopics != null && recentTopics.size() > 0) {
                if (position == 0) {
                    holder.titleView.setText(R.string.topic_recent_used);
                    holder.titleView.setVisibility(View.VISIBLE);
                } else if (position == recentTopics.size()) {
                    holder.titleView.setText(R.string.topic_hot);
                    holder.titleView.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setText(null);
                    holder.titleView.setVisibility(View.GONE);
                }
                if (position == recentTopics.size() - 1) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (position == 0) {
                    holder.titleView.setText(R.string.topic_hot);
                    holder.titleView.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setText(null);
                    holder.titleView.setVisibility(View.GONE);
                }
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        } else {
            // Visibility is set on every path because a recycled row may still carry a header or
            // hidden divider from an earlier position.
            holder.titleView.setText(null);
            holder.titleView.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Looks up the row's child views once per inflated row so that rebinding skips findViewById.
     */
    class TopicViewHolder {
        TextView titleView;

        ImageView imageView;

        TextView topicView;

        TextView circleView;

        View dividerView;

        TextView typeView;

        public TopicViewHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.txt_title);
            imageView = (ImageView) convertView.findViewById(R.id.img);
            topicView = (TextView) convertView.findViewById(R.id.txt_topic);
            circleView = (TextView) convertView
                    .findViewById(R.id.txt_topic_circle);

            dividerView = convertView.findViewById(R.id.divider);
            typeView = (TextView) convertView.findViewById(R.id.tv_type);

        }
    }

}
