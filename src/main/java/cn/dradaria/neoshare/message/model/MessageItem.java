package cn.dradaria.neoshare.message.model;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;

import java.util.ArrayList;

/**
 * One entry of the comment, @ and like message lists: who (user) did what (type, content) and
 * when (datetime), on which post (feed, with its photos in feeds) or album, and whom the text @s.
 */
public class MessageItem {
    private String id;
    private String type;
    private String content;
    private String datetime;
    public Feed feed;
    private ArrayList<Feed> feeds;
    private Album album;
    private User user;
    private ArrayList<AtUser> atUsers;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public ArrayList<Feed> getFeeds() {
        return feeds;
    }

    public void setFeeds(ArrayList<Feed> feeds) {
        this.feeds = feeds;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<AtUser> getAtUsers() {
        return atUsers;
    }

    public void setAtUsers(ArrayList<AtUser> atUsers) {
        this.atUsers = atUsers;
    }
}
