package cn.dradaria.neoshare.feed.model;

/**
 * The feed list types that a feed detail screen is opened from (the "type" that FeedBundles
 * stores and FeedDetailSlideDataController pages by), and which of them let the detail screen
 * swipe on to the list's next feeds.
 */
public class FeedConfig {

    /** The works of one group of a contest, paged by the group and the last work's sort key. */
    public static final int TYPE_CONTEST_GROUP = 22;

    /** The type of a contest's works list that shows one group. */
    public static int getDefaultFeedType() {
        return TYPE_CONTEST_GROUP;
    }

    public static boolean isContestGroupType(int type) {
        return type == TYPE_CONTEST_GROUP;
    }

    /** Whether the list's bundle has to name the contest group ("innerGroupId"). */
    public static boolean needsInnerGroupId(int type) {
        return isContestGroupType(type);
    }

    /**
     * Whether the detail screen can page on through the list: every type that
     * FeedDetailSlideDataController fetches the next page for (1 and 3 to 21, and the contest
     * groups).
     */
    public static boolean isSwipeType(int type) {
        return type == 1 || (type >= 3 && type <= 21) || isContestGroupType(type);
    }
}
