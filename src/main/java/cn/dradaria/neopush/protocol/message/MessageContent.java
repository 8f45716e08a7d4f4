/*
 * Plain holder for one pushed message. Publish.parseBody creates one per record and assigns its
 * public fields directly. The setters let other code fill or change one later. Fields start at
 * Java defaults, so anything a record doesn't carry stays null, 0 or false.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.protocol.codec.FixedHeaderFlags;

public class MessageContent {
    /**
     * Built from the first byte of each record that Publish decodes.
     */
    public FixedHeaderFlags flag;
    public long messageId;
    public String packageName;
    public int type;
    public String title;
    public String description;
    public String content;
    public int notifyId;
    public int notifyType;
    public int trigger;
    public String extra;
    public String apiKey;
    /**
     * startTime, endTime and createTime are filled by Publish from three consecutive 8-byte values
     * that follow the trigger byte.
     */
    public long startTime;
    public long endTime;
    public long createTime;
    /**
     * silent and sticky are not part of the decoded record, so they stay false unless a setter
     * changes them.
     */
    public boolean silent = false;
    public boolean sticky = false;

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Leaves out the three time fields and the silent and sticky flags.
     */
    @Override
    public String toString() {
        return "MessageContent{" +
                "flag=" + flag +
                ", messageId=" + messageId +
                ", packageName='" + packageName + '\'' +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", content='" + content + '\'' +
                ", notifyId=" + notifyId +
                ", notifyType=" + notifyType +
                ", trigger=" + trigger +
                ", extra='" + extra + '\'' +
                ", apiKey='" + apiKey + '\'' +
                '}';
    }
}
