package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.feed.model.Feed;

/** An expert's review of a post: the post, the expert and what the expert said of it. */
public class ExpertReview {

    private Feed feed;
    private Expert expert;
    private String comment;

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public Expert getExpert() {
        return expert;
    }

    public void setExpert(Expert expert) {
        this.expert = expert;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
