package cn.dradaria.neoshare.circle.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;

import java.util.List;

/**
 * One topic that the user joined (layout circletopic_item): its name, its circle, how many posts
 * it holds and the covers of up to three of them, each itemWidth wide and high. A tap opens the
 * topic.
 */
public class CircleTopicItemView {

    private final Context context;
    private final View view;
    private final TextView nameView;
    private final TextView circleView;
    private final TextView feedCountView;
    private final LinearLayout thumbnailLayout;
    private int itemWidth;

    public CircleTopicItemView(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.circletopic_item, null);
        nameView = (TextView) view.findViewById(R.id.circletopic_name);
        circleView = (TextView) view.findViewById(R.id.circletopic_creator);
        feedCountView = (TextView) view.findViewById(R.id.circletopic_feed_count);
        thumbnailLayout = (LinearLayout) view.findViewById(R.id.circletopic_feed_top);
    }

    public View getView() {
        return view;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void bind(int position, final CircleTopic topic) {
        nameView.setText(context.getString(R.string.string_with_tag, topic.getName()));
        circleView.setText(topic.getMasterCircleName());
        feedCountView.setText(context.getString(R.string.circletopic_feed_count,
                String.valueOf(topic.getTotalFeedCount())));
        thumbnailLayout.removeAllViews();
        List<Feed> feeds = topic.getFeeds();
        for (int i = 0; feeds != null && i < feeds.size() && i < 3; i++) {
            ImageView thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnailLayout.addView(thumbnail, new LinearLayout.LayoutParams(itemWidth, itemWidth));
            ImageLoader.INSTANCE.displayImage(context, thumbnail, feeds.get(i).getCoverSource(), null, null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleTopicDetailActivity.class);
                intent.putExtra("subject", topic.getTopicId());
                intent.putExtra("source", "circle_topic");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
