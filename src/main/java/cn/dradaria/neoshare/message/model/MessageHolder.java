package cn.dradaria.neoshare.message.model;

import cn.dradaria.neoshare.feed.model.User;

/**
 * A follow message: the user it is about and its content (the message id that pages the list).
 */
public class MessageHolder {

    private User user;
    private String content;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
