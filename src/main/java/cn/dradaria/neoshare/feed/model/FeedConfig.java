package cn.dradaria.neoshare.feed.model;

/**
 * What the feed detail screen can do for the list type (the "type" extra) that opened it.
 */
public class FeedConfig {

    /**
     * Whether the detail screen can page through the opening list: the types whose next page
     * FeedDetailSlideDataController knows how to request (1 and 3 to 21).
     */
    public static boolean supportsSwipe(int feedType) {
        return feedType == 1 || (feedType >= 3 && feedType <= 21);
    }
}
