package cn.dradaria.neoshare.utils;

import cn.dradaria.neoshare.feed.model.Feed;

/**
 * What a comment on a post leaves behind: the post's topic becomes the most recently used one.
 */
public class FeedLabelUtils {

    public static void processLabels(Feed feed) {
        if (feed != null && feed.getTopic() != null) {
            CommonUtils.addRecentTopic(feed.getTopic());
        }
    }
}
