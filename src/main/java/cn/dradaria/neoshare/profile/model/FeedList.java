/*
 * Pairs a total count with a list of Feed objects; both are public and start unset.
 */
package cn.dradaria.neoshare.profile.model;

import cn.dradaria.neoshare.feed.model.Feed;

import java.util.List;

public class FeedList {

    public int total;
    public List<Feed> feeds;
}
