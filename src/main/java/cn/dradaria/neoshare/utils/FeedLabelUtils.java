package cn.dradaria.neoshare.utils;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.umeng.ReYun;

import java.util.HashMap;
import java.util.Map;

/**
 * The labels of a feed that a user has just commented on: a feed posted under a topic label
 * reports the comment with that label to the label statistics.

import cn.dradaria.neoshare.feed.model.Feed;

/**
 * What a comment on a post leaves behind: the post's topic becomes the most recently used one.
 */
public class FeedLabelUtils {

    public static void processLabels(Feed feed) {
        if (feed == null) {
            return;
        }
        CircleTopic topic = feed.getTopic();
        if (TextUtils.isEmpty(topic.getSubjectId()) || TextUtils.isEmpty(topic.getSubjectName())) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("feed_id", feed.getFeedId());
        params.put("label_id", topic.getSubjectId());
        params.put("label_name", topic.getSubjectName());
        ReYun.INSTANCE.trackCustomEvent(XApplication.getContext(), "comment_label", params);
    }
}
