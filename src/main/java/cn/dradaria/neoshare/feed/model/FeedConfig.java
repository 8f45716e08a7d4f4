package cn.dradaria.neoshare.feed.model;

/**
 * The feed list types that a list hands to the detail screen (the "type" of a FeedBundles bundle)
 * and what the detail screen can do with each: {@code FeedDetailSlideDataController} pages types
 * 1 and 3 to 21 by their own requests, and a contest's group list by the contest's sorted posts.
 */
public class FeedConfig {

    /** A contest's works inside one of its groups (the list keeps an "innerGroupId"). */
    public static final int TYPE_CONTEST_GROUP = 22;

    public static int getDefaultFeedType() {
        return TYPE_CONTEST_GROUP;
    }

    public static boolean isContestGroupType(int type) {
        return type == TYPE_CONTEST_GROUP;
    }

    public static boolean needsInnerGroupId(int type) {
        return isContestGroupType(type);
    }

    /** True when the detail screen can page on from a list of this type. */
    public static boolean supportsSwipe(int type) {
        return (type >= 1 && type <= 21 && type != 2) || isContestGroupType(type);
    }

    public static boolean isSwipeType(int type) {
        return supportsSwipe(type);
    }
}
