package cn.dradaria.neoshare.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.model.LocalVideo;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.video.TrimVideoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The local videos of {@link LocalVideoGridActivity}, each with its thumbnail and length. A tapped
 * video becomes a new video post's draft, with the label and topic that the screen was opened
 * with, and goes on to the trim step, as a video picked in the picker does.
 */
public class VideoGridAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<LocalVideo> videos;
    private String labelId;
    private String labelName;
    private String subject;
    private String topicName;

    public VideoGridAdapter(Activity activity, List<LocalVideo> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    public void setLabelInfo(String labelId, String labelName, String subject, String topicName) {
        this.labelId = labelId;
        this.labelName = labelName;
        this.subject = subject;
        this.topicName = topicName;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_local_video, parent, false);
        }
        final LocalVideo video = videos.get(position);
        ((TextView) convertView.findViewById(R.id.video_duration)).setText(video.getDurationText());
        ImageView thumbnail = (ImageView) convertView.findViewById(R.id.image_view);
        String thumbnailPath = LocalVideoHelper.INSTANCE.getThumbnail(video.getUrl());
        if (thumbnailPath != null) {
            ImageLoader.INSTANCE.displayImage(activity, thumbnail, thumbnailPath,
                    ImageOptions.defaultOptions(), null);
        } else {
            thumbnail.setImageDrawable(null);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(video);
            }
        });
        return convertView;
    }

    private void pick(LocalVideo video) {
        FeedSenderInfo info = ShareManager.getInstance().createSenderInfo();
        ArrayList<Attachment> picked = new ArrayList<Attachment>();
        picked.add(video);
        ShareManager.getInstance().attachMedia(2, info.getFeedId(), picked);
        info.recordErrorCode(2);
        if (!TextUtils.isEmpty(labelId)) {
            NeoLabel label = new NeoLabel();
            label.setId(Integer.parseInt(labelId));
            label.setName(labelName);
            List<NeoLabel> labels = new ArrayList<NeoLabel>();
            labels.add(label);
            info.setLabels(labels);
        }
        if (!TextUtils.isEmpty(subject)) {
            CircleTopic topic = new CircleTopic();
            topic.setSubjectId(subject);
            topic.setSubjectName(topicName);
            info.setCircleTopic(topic);
        }
        Intent intent = new Intent(activity, TrimVideoActivity.class);
        intent.putExtra("feed_id", info.getFeedId());
        intent.putExtra("Url", video.getUrl());
        activity.startActivity(intent);
    }
}
