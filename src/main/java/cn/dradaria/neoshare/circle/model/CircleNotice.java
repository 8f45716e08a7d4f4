/*
 * Holds one circle notice: its text, the publisher's nickname, avatar and id, and a publish time,
 * all stored as given through setters with no checks.
 */
package cn.dradaria.neoshare.circle.model;

public class CircleNotice {

    private String content;

    private String publisherNickName;

    private long publishTime;

    private String publisherAvatar;

    private String publisherId;

    public CircleNotice() {

    }

    /**
     * Sets only the avatar and the content. Nickname and id stay null and publishTime stays 0
     * until their setters run.
     */
    public CircleNotice(String publisherAvatar, String content) {

        this.publisherAvatar = publisherAvatar;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublisherNickName() {
        return publisherNickName;
    }

    public void setPublisherNickName(String publisherNickName) {
        this.publisherNickName = publisherNickName;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public String getPublisherAvatar() {
        return publisherAvatar;
    }

    public void setPublisherAvatar(String publisherAvatar) {
        this.publisherAvatar = publisherAvatar;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    @Override
    public String toString() {
        // Prints content, nickname and time but omits avatar and id. The label circleNoticeContent
        // shows the content field.
        return "CircleNotice{" + "circleNoticeContent='" + content + '\'' + ", publisherNickName='"
                + publisherNickName + '\'' + ", publishTime=" + publishTime + '}';
    }

}
