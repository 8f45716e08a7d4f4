package cn.dradaria.neoshare.circle.model;

/**
 * The newest notice (bulletin) pinned to a circle: its id, by which the detail screen remembers
 * that the user has read it, and its text.
 */
public class CircleAttachment {
    private final String noticeId;
    private final String noticeContent;

    public CircleAttachment(String noticeId, String noticeContent) {
        this.noticeId = noticeId;
        this.noticeContent = noticeContent;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public String getNoticeContent() {
        return noticeContent;
    }
}
