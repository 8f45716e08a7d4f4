package cn.dradaria.neoshare.feed.model;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.share.model.FileRecord;

/**
 * A feed that is still on its way to the server, as the unsend_feeds table keeps it: its send
 * state, the upload token and the counters of the send.
 */
public class UnsendFeed extends Feed {

    /**
     * Stored and parcelled by ordinal: the failure states come after SEND_DONE, and a failed row
     * keeps SEND_FAILED in "state" and the exact failure in "failstate".
     */
    public enum State {
        IDLE, WAITING, CUTING, ENCODING, SENDING, SAVE_ONLY, CANCEL, SEND_DONE,
        SEND_FAILED, NEGOTIATE_FAILED, UPLOAD_FIALED, POSTED_FAILED, CONFIRM_FAILED,
        ENCODING_FAILED, CUTING_FAILED, SUBJECTDEL_FAILED
    }

    /**
     * The upload token of the send: the token is the record's path and its lifetime in seconds
     * the record's size, as UnsendFeedDao.setSendingToken stores them.
     */
    public static class AuthInfo extends FileRecord {
        public void setToken(String token) {
            setPath(token);
        }

        public void setExpire(long expire) {
            setSize(expire);
        }
    }

    private State state = State.IDLE;
    private int sendType;
    private boolean hidden;
    private boolean uploaded;
    private boolean locked;
    private int progress;
    private int retryCount;
    private int totalCount;
    private int successCount;
    private AuthInfo authInfo = new AuthInfo();
    private CircleTopic circleTopic = new CircleTopic();

    /**
     * A SEND_FAILED code is narrowed by the fail code when that names a state; a code that names
     * no state gives IDLE.
     */
    public static State toState(int code, int failCode) {
        State[] states = State.values();
        if (code == State.SEND_FAILED.ordinal() && failCode >= 0 && failCode < states.length) {
            return states[failCode];
        }
        return code >= 0 && code < states.length ? states[code] : State.IDLE;
    }

    public static State stateFromCode(int code, int failCode) {
        return toState(code, failCode);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public String getLabelsJson() {
        return getTags();
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public CircleTopic getCircleTopic() {
        return circleTopic;
    }

    public String getCoverLocalPath() {
        return getCover().getUrl();
    }

    @Override
    public String toString() {
        return "UnsendFeed{" + "feedId='" + getFeedId() + '\'' + ", state=" + state + ", feedType="
                + getFeedType() + ", progress=" + progress + '}';
    }
}
