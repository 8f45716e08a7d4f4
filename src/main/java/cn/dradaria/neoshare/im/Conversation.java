/*
 * Holds one entry of the conversation list: the person talked to, how many messages are unread,
 * the last message text, its time, the highest message id and the session id.
 * ConversationListAdapter builds one from each cursor row through ConversationDao.fromCursor. It
 * compares the session id and highest message id against the entry it bound before.
 */
package cn.dradaria.neoshare.im;

import cn.dradaria.neoshare.feed.model.User;

public class Conversation {
    private User talker;
    private int unreadCount;
    private String snippet;
    private long date;
    private int maxMsgId;
    private int lastSyncState;
    /**
     * Stays 0 until setSessionId is called, so entries that never get an id all compare equal in
     * the adapter.
     */
    private int sessionId = 0;

    public User getTalker() {
        return talker;
    }

    public void setTalker(User talker) {
        this.talker = talker;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getMaxMsgId() {
        return maxMsgId;
    }

    public void setMaxMsgId(int maxMsgId) {
        this.maxMsgId = maxMsgId;
    }

    public void setLastSyncState(int lastSyncState) {
        this.lastSyncState = lastSyncState;
    }

    @Override
    public String toString() {
        // A null talker prints as an empty talkerId instead of failing.
        return "Conversation [talkerId=" + (talker != null ? talker.getUserId() : "") + ", unReadMessageCount="
                + unreadCount + ", snippet=" + snippet + ",sessionId=" + sessionId + ", date=" + date +", maxMsgId "+maxMsgId +"]";
    }
}
